/*
 * Runs an animated "cleaning in progress" screen whose texts and Lottie animation depend on a mode
 * read from intent extras. A value animator counts the size in KB over three seconds, while a
 * MotionLayout chains three transitions and opens TaskFinishedActivity when the last one starts.
 * In the typeAudio mode, the middle step also changes device settings. Each time the activity
 * resumes, a coroutine on the IO dispatcher deletes the selected entries held in CleanerState's
 * shared lists and then empties all four lists. The activity is its own consent callback, and
 * onDone starts the cleaning service again.
 */
package com.lorronia.phonecleaner.activities

import android.animation.ValueAnimator
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import com.lorronia.phonecleaner.R.id as ViewIds
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import com.airbnb.lottie.LottieAnimationView
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.customview.GradientView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProcessingActivity : BaseActivity(), ResultCallback {

    /**
     * Read from the senderKey extra with 90 as the fallback. It picks texts and animations and
     * decides which extras the result screen gets.
     */
    private var mode: Int = 0
    /**
     * Byte count from the sizeSortKey extra; it is forwarded formatted to the result screen for
     * three of the modes.
     */
    private var junkSize: Long = 0


    override fun getLayoutResId(): Int? {
        return (R.layout.activity_junk_clean_processing)
    }

    override fun getConsentCallback(): ResultCallback? {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun setupToolbar() {
        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar in immersive mode.
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(
            0, getStatusBarHeight(this), 0, 0
        )
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
            getString(R.string.junk_cleaner)
    }


    private fun startProgressAnimation() {
        val animationDuration = 3000L

        val progressAnimator =
            ValueAnimator.ofInt(0, (intent.getLongExtra(CleanerState.sizeSortKey, 0L) / 1024).toInt())
        progressAnimator.duration = animationDuration
        progressAnimator.addUpdateListener { animation ->


            findViewById<AppCompatTextView>(ViewIds.tvCleanedSize).text = formatSize(
                animation.animatedValue.toString().toLong()
            )
        }

        progressAnimator.start()
    }

    override fun onDone() {
        startCleaningService()
    }

    fun init() {
        setupToolbar()
        // readIntentExtras runs last, so its mode-specific title overwrites the default that
        // setupToolbar sets; an unknown mode keeps the default.
        startCleaningService()
        findViewById<GradientView>(ViewIds.gvBackground).setShouldCurve(false)
        setupGradientAnimation()
        startProgressAnimation()
        applyImmersiveMode()
        readIntentExtras(intent)
    }

    private fun readIntentExtras(intent: Intent) {
        junkSize = intent.getLongExtra(CleanerState.sizeSortKey, 0L)
        mode = intent.getIntExtra(CleanerState.senderKey, 90)
        // typeImages hides both size views, typeApps and typeAudio hide only the size value, and
        // every branch sets its own Lottie file name from a string resource.
        if (mode == CleanerState.scanProgress) {
            findViewById<LottieAnimationView>(ViewIds.lav2).setAnimation(getString(R.string.junk_cleaner_process))
            findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
                getString(R.string.junk_cleaner)
        } else if (mode == CleanerState.typeImages) {
            findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
                getString(R.string.phone_optimizer)
            findViewById<AppCompatTextView>(ViewIds.tvCleanHead).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvCleanedSize).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.lav2).setAnimation(getString(R.string.phone_optimizer_lottie))
        } else if (mode == CleanerState.typeApps) {
            findViewById<AppCompatTextView>(ViewIds.tvCleanHead).text =
                getString(R.string.cooling_engine_is_cooling)
            findViewById<AppCompatTextView>(ViewIds.tvCleanedSize).visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.lav2).setAnimation(getString(R.string.cpu_main))
            findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
                getString(R.string.cpu_cooler)
        } else if (mode == CleanerState.typeDocuments) {
            findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
                getString(R.string.cache_cleaner)
            findViewById<LottieAnimationView>(ViewIds.lav2).setAnimation(getString(R.string.cache_cleaner_process))
        } else if (mode == CleanerState.typeAudio) {
            findViewById<LottieAnimationView>(ViewIds.lav2).setAnimation(getString(R.string.battery_main))
            findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
                getString(R.string.battery_saver)
            findViewById<AppCompatTextView>(ViewIds.tvCleanHead).text =
                getString(R.string.battery_optimize)
            findViewById<AppCompatTextView>(ViewIds.tvCleanedSize).visibility = View.GONE
        }

    }

    private fun setupGradientAnimation() {
        findViewById<MotionLayout>(ViewIds.mlGradientAnimation).setTransitionListener(object :
            MotionLayout.TransitionListener {
            override fun onTransitionStarted(
                motionLayout: MotionLayout,
                startId: Int,
                endId: Int
            ) {
            }

            override fun onTransitionChange(
                motionLayout: MotionLayout,
                startId: Int,
                endId: Int,
                progress: Float
            ) {
            }

            override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
                // The chain is: reaching end starts the second transition, reaching secondStart
                // starts the third, and reaching thirdStart opens the result screen. Each step
                // runs for 1000 ms.
                when (currentId) {
                    R.id.end -> {
                        findViewById<MotionLayout>(ViewIds.mlGradientAnimation).setTransition(R.id.second)
                        findViewById<MotionLayout>(ViewIds.mlGradientAnimation).setTransitionDuration(1000)
                        findViewById<MotionLayout>(ViewIds.mlGradientAnimation).transitionToEnd()
                    }

                    R.id.secondStart -> {
                        // Only the typeAudio mode changes device settings. Writing Settings.System
                        // needs the write-settings permission, and putInt throws SecurityException
                        // without it.
                        if (getMode() == CleanerState.typeAudio) {
                            disableAutoRotate()
                            setScreenTimeout()

                            // Mute Audio
                            muteAudio()

                            // Disable Auto Brightness
                            disableAutoBrightness()

                            // Disable Bluetooth
                            disableBluetooth()
                        }


                        findViewById<MotionLayout>(ViewIds.mlGradientAnimation).setTransition(R.id.third)
                        findViewById<MotionLayout>(ViewIds.mlGradientAnimation).setTransitionDuration(1000)
                        findViewById<MotionLayout>(ViewIds.mlGradientAnimation).transitionToEnd()
                    }

                    R.id.thirdStart -> {
                        openResultScreen()
                    }

                }
            }

            override fun onTransitionTrigger(
                motionLayout: MotionLayout,
                triggerId: Int,
                positive: Boolean,
                progress: Float
            ) {
            }
        })
    }

    private fun openResultScreen() {
        val i = Intent(this, TaskFinishedActivity::class.java)
        i.putExtra(CleanerState.senderKey, mode)
        // Only these three modes pass a size, as a formatted string; the others send just the
        // mode.
        if (mode == CleanerState.scanProgress) {
            i.putExtra(CleanerState.sizeSortKey, formatBytes(junkSize))
        } else if (mode == CleanerState.typeDocuments) {
            i.putExtra(CleanerState.sizeSortKey, formatBytes(junkSize))
        } else if (mode == CleanerState.typeImages) {
            i.putExtra(CleanerState.sizeSortKey, formatBytes(junkSize))
        }
        navigateToDifferentScreen(i, animationLeftToRight = true)
    }

    private fun disableBluetooth() {
        // Devices without Bluetooth have no default adapter
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Comparing with true covers a null adapter, so nothing happens on devices without
        // Bluetooth.
        if (bluetoothAdapter?.isEnabled == true) {
            bluetoothAdapter.disable()
        }
    }

    private fun disableAutoRotate() {
        // Writing 0 turns auto-rotation off.
        Settings.System.putInt(
            contentResolver,
            Settings.System.ACCELEROMETER_ROTATION,
            0
        )

    }

    private fun setScreenTimeout() {
        Settings.System.putInt(
            contentResolver,
            Settings.System.SCREEN_OFF_TIMEOUT,
            15000 // 15 seconds in milliseconds
        )

    }

    private fun muteAudio() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Flag 0 changes the volume silently; the ADJUST_SAME call below leaves the level
        // unchanged and only shows the volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)

    }

    private fun disableAutoBrightness() {
        // Settings.System.getInt without a default throws SettingNotFoundException if the key is
        // missing.
        if (Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        ) {
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
        }
        // Brightness uses the 0–255 scale, so 1 is close to minimum; it is written whatever the
        // previous mode was.
        Settings.System.putInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS, 1
        )

    }


    private fun deleteAll() {
        // The coroutine is tied to the lifecycle, so it is cancelled if the activity is destroyed
        // mid-run.
        lifecycleScope.launch(Dispatchers.IO) {
            // Only selected entries are removed; one cache entry can hold several paths, and a
            // null path list is skipped.
            CleanerState.cacheJunk.forEach {
                if (it.isSelected) {
                    it.cachePaths?.forEach { item ->
                        File(item).delete()
                    }
                }
            }

            CleanerState.residualJunk.forEach {
                if (it.isSelected) {
                    File(it.filePath).delete()
                }
            }
            CleanerState.apkJunk.forEach {
                if (it.isSelected) {
                    File(it.filePath).delete()
                }
            }
            CleanerState.junkFiles.forEach {
                if (it.isSelected) {
                    val file = File(it.filePath)
                    // File.delete fails on a non-empty directory, so direct children go first.
                    // Only directory entries are handled here, and a child that is itself a
                    // non-empty directory stays. Every delete result is ignored.
                    if (file.isDirectory) {
                        val children: Array<String> = file.list() ?: arrayOf()
                        for (i in children.indices) {
                            File(file, children[i]).delete()
                        }
                        file.delete()
                    }
                }
            }

            // All four lists are emptied, unselected entries included, so a later onResume finds
            // nothing to delete.
            CleanerState.cacheJunk.clear()
            CleanerState.residualJunk.clear()
            CleanerState.apkJunk.clear()
            CleanerState.junkFiles.clear()
        }


    }

    private fun startCleaningService() {
        AdUtils.startService(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, the first time right after onCreate.
        deleteAll()
    }

    fun getMode(): Int {
        return mode
    }
}
