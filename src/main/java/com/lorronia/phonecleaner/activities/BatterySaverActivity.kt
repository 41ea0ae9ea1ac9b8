/*
 * Shows a battery saver screen with a live battery percentage, Bluetooth and auto-rotate icons
 * tinted to match their current state, and a button that opens the processing screen. onCreate
 * runs init, which tints the icons once from the current settings, then registers a Bluetooth
 * receiver and a rotation content observer that stay registered until onDestroy. The battery
 * receiver is tied to onResume and onPause instead, so the percentage only updates while the
 * screen is visible. Listener callbacks re-tint the icons after that first pass.
 */
package com.lorronia.phonecleaner.activities

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.R.id as ViewIds
import app.contract.BluetoothStateListener
import app.contract.ResultCallback
import app.contract.RotationListener
import receivers.BluetoothStateReceiver
import receivers.RotationObserver
import app.util.AdUtils
import app.util.CleanerState

/**
 * Acts as its own click listener, consent callback and state listener, so the views and observers
 * it registers call back into the methods below.
 */
class BatterySaverActivity : BaseActivity(), BluetoothStateListener, RotationListener, View.OnClickListener,
    ResultCallback {

    override fun getLayoutResId(): Int {
        return R.layout.activity_battery_saver
    }

    /**
     * Read from the launching intent; when true, back press skips the interstitial ad.
     */
    private var fromResultScreen = false
    private lateinit var bluetoothReceiver: BluetoothStateReceiver
    private lateinit var rotationObserver: RotationObserver

    /**
     * Hands this activity to the base class as its ResultCallback, so onDone runs when that
     * callback fires.
     */
    override fun getConsentCallback(): ResultCallback = this

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // The level is scaled to a percentage with integer division, so level 45 and scale
                // 100 give 45, and level 1 and scale 3 give 33. A missing scale extra defaults to
                // 100.
                val perVal = ((level * 100) / scale)
                findViewById<AppCompatTextView>(ViewIds.tvBatteryPercentage).text =
                    "${getString(R.string.battery_percent, perVal.toString())}${getString(R.string.percent_sign)}"
            }
        }
    }

    /**
     * Loads the banner and interstitial again, in addition to the load in init.
     */
    override fun onDone() {
        loadAds()
    }

    /**
     * Reached through the RotationObserver built in registerRotationObserver, which is given this
     * activity as its listener.
     */
    override fun onRotationLocked() {
        tintAutoRotateOff()
    }

    override fun onRotationUnlocked() {
        tintAutoRotateOn()
    }

    override fun onBluetoothOff() {
        tintBluetoothOff()
    }

    override fun onBluetoothOn() {
        tintBluetoothOn()
    }

    /**
     * Must run from onCreate, because registerBluetoothReceiver and registerRotationObserver set
     * the lateinit fields that onDestroy unregisters.
     */
    fun init() {
        readIntentExtras()
        updateStatusIcons()
        setupToolbar()
        loadAds()
        bindClickListeners()
        registerBluetoothReceiver()
        registerRotationObserver()
    }

    override fun onBackPressed() {
        // Only an entry that did not come from the result screen shows the interstitial before
        // leaving.
        if (!fromResultScreen) {
            AdUtils.showInterstitialAd(this)
        }
        super.onBackPressed()
    }

    override fun onClick(view: View?) {
        // Both ids are wired to this listener in bindClickListeners.
        when (view?.id) {
            R.id.rlBatteryOptimize -> {
                openProcessingScreen()
            }

            R.id.ivEnd -> {
                onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the battery receiver is never left
        // registered while paused.
        unregisterBatteryReceiver()
    }

    // The Bluetooth receiver and rotation observer registered in init are released with the screen.
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bluetoothReceiver)
        contentResolver.unregisterContentObserver(rotationObserver)
    }

    override fun onResume() {
        super.onResume()
        registerBatteryReceiver()
    }

    private fun readIntentExtras() {
        // With no extras, or without the key, fromResultScreen stays false.
        intent.extras?.let { bundle: Bundle ->
            fromResultScreen = bundle.getBoolean("fromResultScreen")
        }
    }


    private fun tintAutoRotateOff() {
        // Index 1 of compoundDrawables is the top drawable in start, top, end, bottom order.
        val rotateDrawable = findViewById<AppCompatTextView>(ViewIds.tvAutoRotate).compoundDrawables[1]
        rotateDrawable.setTint(getColor(R.color.gray))
    }

    private fun tintAutoRotateOn() {
        val rotateDrawable = findViewById<AppCompatTextView>(ViewIds.tvAutoRotate).compoundDrawables[1]
        rotateDrawable.setTint(getColor(R.color.icon_on_tint))
    }


    private fun tintBluetoothOff() {
        val bluetoothDrawable = findViewById<AppCompatTextView>(ViewIds.tvBlueTooth).compoundDrawables[1]
        bluetoothDrawable.setTint(getColor(R.color.gray))

    }

    private fun tintBluetoothOn() {
        val bluetoothDrawable = findViewById<AppCompatTextView>(ViewIds.tvBlueTooth).compoundDrawables[1]
        bluetoothDrawable.setTint(getColor(R.color.icon_on_tint))

    }

    private fun updateStatusIcons() {
        with(findViewById<ProgressBar>(ViewIds.lpProgress)) {
            // The bar is drawn full regardless of the battery level.
            setProgress(max)
        }
        if (!isBluetoothEnabled()) {
            tintBluetoothOff()
        } else {
            tintBluetoothOn()
        }
        // A nonzero rotation setting means auto-rotate is on, so that icon gets the active tint.
        if (!isAutoRotateOff()) {
            tintAutoRotateOn()
        } else {
            tintAutoRotateOff()
        }
    }

    private fun setupToolbar() = with(findViewById<AppCompatImageView>(ViewIds.ivEnd)) {
        visibility = View.VISIBLE
        setImageResource(R.drawable.ic_backarrow)
        // Inside with, the receiver is the image view, so the title view is looked up through the
        // activity.
        this@BatterySaverActivity.findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
            getString(R.string.battery_saver)
    }

    private fun bindClickListeners() = with(findViewById<RelativeLayout>(ViewIds.rlBatteryOptimize)) {
        setOnClickListener(this@BatterySaverActivity)
        this@BatterySaverActivity.findViewById<AppCompatImageView>(ViewIds.ivEnd)
            .setOnClickListener(this@BatterySaverActivity)

    }


    private fun registerBatteryReceiver() {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level as soon as it
        // is registered.
        registerReceiver(batteryReceiver, filter)
    }

    private fun registerBluetoothReceiver() {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // A new receiver is created and stored so onDestroy can unregister the same instance.
        bluetoothReceiver = BluetoothStateReceiver()
        registerReceiver(bluetoothReceiver, filter)
    }

    private fun unregisterBatteryReceiver() {
        unregisterReceiver(batteryReceiver)
    }

    private fun isBluetoothEnabled(): Boolean {
        // Devices without Bluetooth have no default adapter
        return BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    }

    // A value of 0 means the screen rotation is locked
    private fun isAutoRotateOff(): Boolean {
        // Reads the system setting directly, and this read is separate from the observer that
        // reports later changes.
        return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 0
    }

    private fun loadAds() {
        // The banner goes into the rlAds container, and the interstitial is preloaded for
        // onBackPressed.
        AdUtils.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    private fun openProcessingScreen() {
        val intent = Intent(this, ProcessingActivity::class.java)
        // Passes CleanerState.typeAudio under CleanerState.senderKey to the processing screen.
        intent.putExtra(CleanerState.senderKey, CleanerState.typeAudio)
        navigateToDifferentScreen(intent)
    }

    private fun registerRotationObserver() {
        // A Handler on the main looper makes the observer's callbacks run on the UI thread, where
        // the icons are re-tinted.
        rotationObserver = RotationObserver(Handler(mainLooper), this)
        val uri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)
        // Passing false watches only this exact setting URI, not the URIs under it.
        contentResolver.registerContentObserver(uri, false, rotationObserver)
    }

}
