/*
 * Scans external storage for files above a size threshold, then lets the user pick a threshold and
 * delete the chosen files. startScanning walks the storage tree on the IO dispatcher through
 * getAllFiles, which fills allFiles and bigFiles and adds each kept file's bytes to
 * CleanerState.cleanedBytes. When the walk ends, a MotionLayout transition runs, and its
 * completion listener either attaches the adapter or moves on to the finished screen. Afterwards
 * the arrow buttons change minSizeMb and updateList rebuilds bigFiles from allFiles, while
 * onItemChecked and refresh handle selection and deletion. The isScanning flag gates clicks, the
 * back button and the delete button.
 */
package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.tabs.TabLayout
import com.shawnlin.numberpicker.NumberPicker
import com.lorronia.phonecleaner.R
import adapters.DuplicateFileAdapter
import app.contract.ItemCheckListener
import app.contract.RefreshListener
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import app.util.calculatePercent
import app.util.deleteSelectedFile
import app.util.dismissCurrentDialog
import app.util.dismissIfShowing
import app.util.getCurrentDialog
import app.util.showDeletePermissionDialog
import app.util.showQuitPermissionDialog
import app.util.showSearchFilesDialog
import app.util.summarizePath
import com.lorronia.phonecleaner.datalayers.models.FilesModel
import com.lorronia.phonecleaner.R.id as ViewIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class BigFilesCleaningActivity : BaseActivity(), ResultCallback, ItemCheckListener, View.OnClickListener,
    RefreshListener {
    /**
     * Every file kept during the scan; updateList filters only this list, so a later threshold can
     * only narrow what the scan kept.
     */
    private val allFiles = mutableListOf<FilesModel>()
    /**
     * The list currently shown and deleted; the adapter is built over this same list, so
     * updateList clears and refills it in place.
     */
    private val bigFiles = mutableListOf<FilesModel>()
    /**
     * Used only to size the progress bar and to count progress: scannedCount grows when a walked
     * entry is one of these.
     */
    private var topLevelFiles = externalFiles
    private lateinit var bigFileShowAdapter: DuplicateFileAdapter
    /**
     * Threshold in whole MiB; a file qualifies only when its integer MiB size is strictly greater.
     */
    private var minSizeMb = 100
    private var isScanning = true
    private var scannedCount: Int = 0
    private var totalSize: Long = 0
    /**
     * Assigned in startScanning, which init calls from onCreate, so back handling and the quit
     * dialog can cancel it.
     */
    private lateinit var bigFileJob: Job
    private var lastClickTime = 0L
    private var selectedCount: Int = 0
    private var fromResultScreen = false
    private fun initAds() {
        AdUtils.loadBannerAd(this, adView = findViewById(ViewIds.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    private fun readIntentExtras() {
        val extras = intent.extras
        extras?.let {
            fromResultScreen = extras.getBoolean("fromResultScreen")
        }
    }

    /**
     * Walks the tree top-down, building a FilesModel for each entry and keeping those above
     * minSizeMb. The UI updates are pushed to the main thread, either with withContext, which
     * waits, or with runOnUiThread, which does not.
     */
    private suspend fun getAllFiles(file: File) {
        withContext(Dispatchers.Main) {
            findViewById<ProgressBar>(ViewIds.lpProgress).max = topLevelFiles?.size!!
        }
        file.walk().forEach { currentFile ->
            if (
                topLevelFiles?.contains(currentFile) == true
            ) {
                scannedCount++
                withContext(Dispatchers.Main) {
                    findViewById<ProgressBar>(ViewIds.lpProgress).progress = scannedCount
                    // The percent is divided by 100 to fit Lottie's 0 to 1 progress range; for
                    // example, 50 becomes 0.5.
                    val animationProgress = calculatePercent(scannedCount, topLevelFiles?.size!!) / 100
                    findViewById<LottieAnimationView>(ViewIds.lavAudios).progress = animationProgress
                    findViewById<LottieAnimationView>(ViewIds.lavImages).progress = animationProgress
                    findViewById<LottieAnimationView>(ViewIds.lavVideos).progress = animationProgress
                    findViewById<LottieAnimationView>(ViewIds.lavDocuments).progress = animationProgress
                }
            }
            val fileSplit = currentFile.path.split("/").summarizePath()
            runOnUiThread {
                findViewById<AppCompatTextView>(ViewIds.tvFilePath).text = fileSplit
            }
            // Size is stored as a decimal string, and updateList parses it back with toLong.
            val files = FilesModel(currentFile.name, null, currentFile.path, currentFile.length().toString(), true, 1)
            // Category defaults to 3 and becomes 0 for image MIME types or 1 for video ones; an
            // unknown type gives null, whose toString is "null", so it stays 3.
            files.fileCategory = 3
            if (
                getMimeType(currentFile.path).toString().lowercase().contains("image")
            ) {
                files.fileCategory = 0
            }
            if (
                getMimeType(currentFile.path).toString().lowercase().contains("video")
            ) {
                files.fileCategory = 1
            }
            // Integer division truncates: a 150 MiB file gives 157286400 / 1048576 = 150 > 100 and
            // is kept, while a 100.9 MiB file gives 100 and is skipped.
            if (currentFile.length() / (1024 * 1024) > minSizeMb) {
                bigFiles.add(files)
                allFiles.add(files)
                totalSize += currentFile.length()
                // The shared total starts out equal to the size of all kept files, which are all
                // counted as selected.
                CleanerState.cleanedBytes += currentFile.length()
                updateSize()
            }
        }
    }

    /**
     * The extension is taken from the path as a URL, and the MIME type is looked up from it; null
     * when either is unknown.
     */
    private fun getMimeType(path: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(path)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Picker values run 1..sizeFilters.size, so value - 1 indexes sizeFilters in onClick.
     */
    private fun setupNumberPicker() {
        findViewById<TabLayout>(ViewIds.tblDuplicateData).visibility = View.GONE
        val numberPicker = findViewById<NumberPicker>(ViewIds.number_picker)
        numberPicker.minValue = 1
        findViewById<LottieAnimationView>(ViewIds.lav1).setAnimation(getString(R.string.big_files_json))
        numberPicker.maxValue = CleanerState.sizeFilters.size
        numberPicker.displayedValues = CleanerState.sizeFilters
    }

    private fun showStaticIcons() {
        findViewById<LottieAnimationView>(ViewIds.lavAudios).visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.lavVideos).visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.lavDocuments).visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.lavImages).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivAudios).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivVideos).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivImages).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivDocuments).visibility = View.VISIBLE
    }

    private fun startTaskFinishedActivity() {
        navigateToDifferentScreen(
            Intent(this, TaskFinishedActivity::class.java).apply {
                putExtra(CleanerState.senderKey, CleanerState.typeFiles)
                putExtra(CleanerState.deleteCountKey, CleanerState.deletedFileCount)
            },
            animationLeftToRight = true
        )
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivPreviousNumber).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivNextNumber).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.rlProgressView).setOnClickListener(this)
    }

    /**
     * Scrolling is turned off, so the value changes only through the arrow buttons.
     */
    private fun disableNumberPickerScroll() {
        findViewById<NumberPicker>(ViewIds.number_picker).setScrollerEnabled(false)
    }

    /**
     * Must be registered before startScanning's transitionToEnd, which init ensures by its call
     * order.
     */
    private fun setupMotionListener() {
        findViewById<MotionLayout>(ViewIds.mlDuplicateOuter).setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {

            }

            // An empty result goes straight to the finished screen, unless the activity is already
            // finishing; otherwise the adapter is created here over bigFiles.
            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                if (bigFiles.isEmpty()) {
                    if (!isFinishing) {
                        startTaskFinishedActivity()
                    }
                } else {
                    findViewById<RecyclerView>(ViewIds.rvBigFiles).alpha = 1f
                    bigFileShowAdapter = DuplicateFileAdapter(bigFiles, this@BigFilesCleaningActivity)
                    findViewById<RecyclerView>(ViewIds.rvBigFiles).apply {
                        adapter = bigFileShowAdapter
                    }
                }
                // After 100 ms the scan animation is hidden and the static category icons replace
                // the Lottie ones.
                Handler(Looper.getMainLooper()).postDelayed({
                    findViewById<LottieAnimationView>(ViewIds.lav1).visibility = View.INVISIBLE
                    showStaticIcons()
                }, 100)
            }

            override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {
            }

            override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {
            }
        })
    }

    /**
     * On confirm, the scan job is cancelled and the activity finishes; the interstitial is shown
     * only when the screen was not opened from the result screen.
     */
    private fun showQuitDialog() {
        val tittle = getString(R.string.big_files_cleaner)
        val message = getString(R.string.operation_quit_dialog_message)
        showQuitPermissionDialog(tittle, message) {
            bigFileJob.cancel()
            getCurrentDialog()?.dismiss()
            finish()
            if (!fromResultScreen)
                AdUtils.showInterstitialAd(this)
        }
    }

    /**
     * Launches the scan job; its main-thread tail switches the UI from scanning mode to result
     * mode.
     */
    private fun startScanning() {
        // The shared byte total and delete count are reused across screens, so they are cleared
        // before this scan adds to them.
        CleanerState.cleanedBytes = 0L
        CleanerState.deletedFileCount = 0
        bigFileJob = lifecycleScope.launch(Dispatchers.IO) {
            val file: File = Environment.getExternalStorageDirectory()
            getAllFiles(file)

            withContext(Dispatchers.Main) {
                findViewById<AppCompatTextView>(ViewIds.tvSize).visibility = View.GONE
                findViewById<AppCompatTextView>(ViewIds.tvSizeMb).visibility = View.GONE
                // The scan is over. From here on, back leaves without the quit
                // dialog, and the delete button can act.
                isScanning = false
                findViewById<AppCompatTextView>(ViewIds.tvFilePath).alpha = 0f
                findViewById<LottieAnimationView>(ViewIds.lav1).alpha = 0f
                // Every kept file starts selected, so the selection count equals the list size.
                selectedCount = bigFiles.size
                dismissIfShowing()
                findViewById<AppCompatTextView>(ViewIds.tvProgressText).text =
                    getString(R.string.duplicate_delete, "(${formatBytes(CleanerState.cleanedBytes)})")
                findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).visibility = View.GONE
                findViewById<LinearLayoutCompat>(ViewIds.llDuplicateInfo).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvToolbarSize).text = formatBytes(totalSize)
                findViewById<AppCompatTextView>(ViewIds.tvToolbarText).text = getString(R.string.big_files)
                findViewById<MotionLayout>(ViewIds.mlDuplicateOuter).setTransition(R.id.bigFiles)
                // Running the transition to its end fires onTransitionCompleted in
                // setupMotionListener, which finishes the setup.
                findViewById<MotionLayout>(ViewIds.mlDuplicateOuter).transitionToEnd()
            }

        }
    }

    /**
     * Shows either the empty state or the list with the current delete total, then closes the
     * search dialog that updateList opened.
     */
    private fun updateResultView() {
        if (bigFiles.isEmpty()) {
            findViewById<LottieAnimationView>(ViewIds.lavEmpty).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.rvBigFiles).scaleX = 0f
            findViewById<RecyclerView>(ViewIds.rvBigFiles).scaleY = 0f
            findViewById<AppCompatTextView>(ViewIds.tvProgressText).text = getString(R.string.no_files)
        } else {
            findViewById<RecyclerView>(ViewIds.rvBigFiles).scaleX = 1f
            findViewById<RecyclerView>(ViewIds.rvBigFiles).scaleY = 1f
            findViewById<LottieAnimationView>(ViewIds.lavEmpty).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvProgressText).text =
                getString(R.string.duplicate_delete, "(${formatBytes(CleanerState.cleanedBytes)})")
            findViewById<RecyclerView>(ViewIds.rvBigFiles).visibility = View.VISIBLE
            // The adapter exists once the scan's transition has run; until then it shows the list
            // when it is made.
            if (::bigFileShowAdapter.isInitialized) bigFileShowAdapter.notifyDataSetChanged()
        }
        dismissCurrentDialog()
    }

    /**
     * Rebuilds bigFiles for the new minSizeMb on the IO dispatcher, marking every kept file
     * selected and recomputing the shared byte total from them. After a 500 ms pause on main it
     * fills the progress bar when anything is kept, or empties it otherwise.
     */
    private fun updateList() {
        showSearchFilesDialog()
        bigFiles.clear()
        CleanerState.cleanedBytes = 0L
        selectedCount = 0
        lifecycleScope.launch(Dispatchers.IO) {
            allFiles.forEach { files ->
                if (files.size.toLong() / (1024 * 1024) > minSizeMb) {
                    selectedCount = CleanerState.junkCount + 1
                    bigFiles.add(files)
                    CleanerState.cleanedBytes += files.size.toLong()
                    files.isSelected = true
                }
            }
            withContext(Dispatchers.Main) {
                delay(500)
                // This assignment replaces whatever the loop stored, so the count ends as the
                // number of kept files.
                selectedCount = bigFiles.size
                if (selectedCount != 0)
                    findViewById<ProgressBar>(ViewIds.lpProgress).progress =
                        findViewById<ProgressBar>(ViewIds.lpProgress).max
                else findViewById<ProgressBar>(ViewIds.lpProgress).progress = 0
                updateResultView()
            }
        }
    }

    /**
     * Splits the formatted total at its spaces; the first part goes to tvSize and the second to
     * tvSizeMb, so the formatted text must contain a space.
     */
    private suspend fun updateSize() {
        withContext(Dispatchers.Main) {
            val sizes = formatBytes(totalSize).split(" ")
            findViewById<AppCompatTextView>(ViewIds.tvSize).text = sizes[0].trim()
            findViewById<AppCompatTextView>(ViewIds.tvSizeMb).text = sizes[1].trim()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * The order matters: the motion listener is set before startScanning, which later triggers the
     * transition.
     */
    private fun init() {
        readIntentExtras()
        setUpToolbar()
        initAds()
        setupNumberPicker()
        disableNumberPickerScroll()
        setClickListeners()
        setupMotionListener()
        startScanning()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setImageDrawable(
            AppCompatResources.getDrawable(this, R.drawable.ic_backarrow)
        )
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text = getString(R.string.big_files_cleaner)
    }

    override fun getLayoutResId() = R.layout.activity_duplicate_intial

    /**
     * Hands this activity to the base class as the consent callback, so onDone reloads the ads.
     */
    override fun getConsentCallback() = this

    override fun onDone() {
        initAds()
    }

    /**
     * Toggles one file and keeps the selection count and CleanerState.cleanedBytes in step. For
     * example, unchecking a 200 MiB file lowers the total by 209715200 bytes, and when the count
     * reaches 0 the progress bar is emptied.
     */
    override fun onItemChecked(index: Int, cbDeleteSelection: AppCompatCheckBox) {
        bigFiles[index].isSelected = !bigFiles[index].isSelected
        cbDeleteSelection.isChecked = bigFiles[index].isSelected
        if (bigFiles[index].isSelected) {
            selectedCount++
            CleanerState.cleanedBytes += bigFiles[index].size.toLong()
        } else {
            CleanerState.cleanedBytes -= bigFiles[index].size.toLong()
            selectedCount--
        }
        if (selectedCount == 0) {
            findViewById<ProgressBar>(ViewIds.lpProgress).progress = 0
        } else {
            findViewById<ProgressBar>(ViewIds.lpProgress).progress = scannedCount
        }

        findViewById<AppCompatTextView>(ViewIds.tvProgressText).text =
            getString(R.string.duplicate_delete, "(${formatBytes(CleanerState.cleanedBytes)})")
    }

    /**
     * Passes each entry of bigFiles to deleteSelectedFile off the main thread, then opens the
     * finished screen.
     */
    override fun refresh() {
        lifecycleScope.launch(Dispatchers.IO) {
            bigFiles.forEach(::deleteSelectedFile)
            withContext(Dispatchers.Main) {
                startTaskFinishedActivity()
            }
        }
    }

    /**
     * While scanning, back asks for confirmation; after the scan it cancels the job and leaves
     * directly.
     */
    override fun onBackPressed() {
        if (isScanning)
            showQuitDialog()
        else {
            bigFileJob.cancel()
            if (!fromResultScreen)
                AdUtils.showInterstitialAd(this)
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivNextNumber -> {
                // Each step starts a new list rebuild on the IO dispatcher. Clicks during the scan,
                // or less than 800 ms apart, are dropped so rebuilds don't pile up.
                if (isScanning || System.currentTimeMillis() - lastClickTime < 800) {
                    return
                }
                lastClickTime = System.currentTimeMillis()
                findViewById<NumberPicker>(ViewIds.number_picker).value += 1
                // Picker value v maps to sizeFilters[v - 1], and the leading number of that
                // entry's text becomes the threshold; for example, an entry starting with "250 "
                // gives 250.
                minSizeMb = CleanerState.sizeFilters[findViewById<NumberPicker>(ViewIds.number_picker).value - 1]
                    .split(" ")[0].toInt()
                updateList()
            }

            R.id.ivPreviousNumber -> {
                // Only the scan blocks this button; there is no 800 ms interval here.
                if (isScanning) return
                findViewById<NumberPicker>(ViewIds.number_picker).value -= 1
                minSizeMb = CleanerState.sizeFilters[findViewById<NumberPicker>(ViewIds.number_picker).value - 1]
                    .split(" ")[0].toInt()
                updateList()
            }

            R.id.rlProgressView -> {
                // The delete dialog opens only after the scan and only with at least one file
                // selected.
                if (!isScanning && selectedCount != 0) {
                    showDeletePermissionDialog(this)
                }
            }

            R.id.ivEnd -> onBackPressed()
        }
    }
}
