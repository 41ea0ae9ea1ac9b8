/*
 * Runs the home screen of a phone cleaner. It fills storage and RAM gauges, shows the ad or
 * ad-free layout, and sends each feature tile to its screen only after the permission that tile
 * needs is in place. A tap goes through onClick to a check method. That method either navigates at
 * once, or starts a runtime request or a settings screen under a request code from CleanerState.
 * The matching branch of onRequestPermissionsResult or onActivityResult then checks again and
 * either navigates or asks again. Flags read from AppPref shared preferences decide ad visibility,
 * the demo redirect, the pending-purchase dialog and the CPU cool-down shortcut.
 */
package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.common.module.storage.AppPref
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.serverad.OnAdLoaded
import com.lorronia.phonecleaner.notification.workmanager.NotificationWorkStart

import com.lorronia.phonecleaner.R.id as ViewIds
import app.contract.ResultCallback
import app.update.PlayStoreVersionListener
import app.update.VersionCheckDispatcher
import app.logging.AnalyticsLogger
import app.util.*
import app.util.PermissionHelper.canWriteSettings
import app.util.PermissionHelper.hasAllPermissions
import app.util.PermissionHelper.hasUsageStatsPermission
import app.util.PermissionHelper.openAllFilesAccessSettings
import app.util.PermissionHelper.openUsageAccessSettings
import app.util.PermissionHelper.openWriteSettings
import app.util.CleanerState.cleanRequestCode
import app.util.CleanerState.deleteRequestCode
import app.util.CleanerState.notifRequestCode
import app.util.CleanerState.permissions
import app.util.CleanerState.rescanRequestCode
import app.util.CleanerState.scanRequestCode
import app.util.CleanerState.senderKey
import app.util.CleanerState.settingsRequestCode
import app.util.CleanerState.shareRequestCode
import app.util.CleanerState.sizeRequestCode
import app.util.CleanerState.storagePermissionCode
import app.util.CleanerState.typeApps

import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), ResultCallback, OnAdLoaded, View.OnClickListener {
    /**
     * Returns this activity as its own ResultCallback, so the onDone override below is the code
     * that receives this callback.
     */
    override fun getConsentCallback(): ResultCallback = this

    /**
     * The layout whose views every findViewById call in this class looks up; lookups typed as
     * non-null throw if a view is missing from it.
     */
    override fun getLayoutResId(): Int? = R.layout.activity_main

    /**
     * Set once in init from the presence of the "comeFromDemo" extra; its value is not read, only
     * whether the key exists. While true, adLoad never redirects to DemoActivity.
     */
    private var isFromDemo = false

    /**
     * init runs after super.onCreate, and its non-null findViewById lookups need the layout to be
     * in place by then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Refreshes ad state each time the screen comes back. resetCounters runs first, then the
     * banner and layout are chosen from shared-preference flags, and super.onResume is called only
     * after the views are updated.
     */
    override fun onResume() {
        resetCounters()
        // The banner loads only once ad consent is recorded; otherwise the banner container is
        // hidden. This activity is passed as the OnAdLoaded listener, so a banner callback can end
        // in adLoad.
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            AdUtils.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds), this)
        } else {
            findViewById<RelativeLayout?>(ViewIds.rlAds)?.visibility = View.GONE
        }
        // With ads removed, the ad-free ScrollView replaces the ad ScrollView and the in-app
        // purchase icon is hidden. Otherwise the reverse applies.
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.GONE
            findViewById<ScrollView>(ViewIds.svAdFree).visibility = View.VISIBLE
            findViewById<ScrollView>(ViewIds.svAd).visibility = View.GONE

        } else {
            findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.VISIBLE

            findViewById<ScrollView>(ViewIds.svAd).visibility = View.VISIBLE
            findViewById<ScrollView>(ViewIds.svAdFree).visibility = View.GONE
        }

        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {

            findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.GONE
        }

        super.onResume()
    }

    /**
     * Consent result callback, which repeats most of onResume's layout choice. With consent it
     * first hides svAdFree, but the REMOVE_ADS_KEY branch that follows sets the final visibility
     * of both ScrollViews. Unlike onResume, it does not apply the IS_FROM_PLAY_STORE check and
     * does not show the purchase icon in the ads branch. It ends by showing the pending-purchase
     * dialog when needed.
     */
    override fun onDone() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            AdUtils.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds), this)
            findViewById<ScrollView>(ViewIds.svAdFree).visibility = View.GONE
        } else {
            findViewById<RelativeLayout?>(ViewIds.rlAds)?.visibility = View.GONE

        }
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.GONE
            findViewById<ScrollView>(ViewIds.svAdFree).visibility = View.VISIBLE
            findViewById<ScrollView>(ViewIds.svAd).visibility = View.GONE
        } else {
            findViewById<ScrollView>(ViewIds.svAd).visibility = View.VISIBLE
            findViewById<ScrollView>(ViewIds.svAdFree).visibility = View.GONE
        }
        checkPendingPurchase()
    }

    /**
     * The isLoaded argument is not read. Any banner callback can redirect to DemoActivity when
     * isStatusChanged is set, unless this screen was opened from the demo or is already leaving for it.
     */
    override fun adLoad(isLoaded: Boolean) {
        if (!isFromDemo && !isFinishing) {
            if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                    startActivity(
                        Intent(
                            this@MainActivity,
                            DemoActivity::class.java
                        )
                    )
                    // Finishing removes the home screen, so Back from DemoActivity does not return
                    // here.
                    finish()
                }
            }
        }
    }

    /**
     * The order matters here. isFromDemo is read before any ad load starts, so adLoad sees the
     * right value. Views are bound and the gauges filled before the toolbar is styled. The
     * pending-purchase dialog is checked last, after the startup work has begun.
     */
    private fun init() {
        isFromDemo = intent.hasExtra("comeFromDemo")
        bindClickListeners()
        updateStorageAndRamInfo()
        setUpToolbar()
        scheduleNotificationWork()
        checkPlayStoreVersion()
        runStartupFlow()
        checkPendingPurchase()
    }

    /**
     * Sends every tappable view to onClick. Lookups typed as nullable with ?. quietly skip views
     * the layout lacks, while the others throw if their view is absent.
     */
    private fun bindClickListeners() {
        findViewById<AppCompatImageView?>(ViewIds.ivRateHome)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llMoreFeatures).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll1).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll2).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll3).setOnClickListener(this)
        findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llJunkCleaner)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llPhoneOptimizer)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llScanDevice).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCacheCleaner).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llBatterySaver).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCpuCooler).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llDuplicateRemover).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llBigFiles).setOnClickListener(this)
    }

    /**
     * Immersive mode is applied before the toolbar padding is set, so the status-bar height
     * padding matches the edge-to-edge layout. The purchase icon is made visible here, but
     * onResume later decides whether it stays visible.
     */
    private fun setUpToolbar() {
        applyImmersiveMode()
        // Push the toolbar content below the status bar
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView?>(ViewIds.ivInApp)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.mainactivity)
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView?>(ViewIds.ivRateHome)?.visibility = View.INVISIBLE
    }

    /**
     * Both gauges work in whole megabytes. The storage expressions treat totalDataSpace as KiB
     * (times 1024 gives bytes, then divided by 1048576) and usedStorage as bytes. For example,
     * totalDataSpace 67108864 gives max 65536, and usedStorage 34359738368 gives progress 32768,
     * so the gauge is half full. The RAM gauge takes used as total minus available, both in the
     * same unit as totalMemoryMb.
     */
    private fun updateStorageAndRamInfo() {
        findViewById<CircularProgressIndicator>(ViewIds.cpiStorage).max =
            (totalDataSpace * 1024 / 1048576).toInt()
        findViewById<CircularProgressIndicator>(ViewIds.cpiStorage).progress =
            (usedStorage / 1048576).toInt()
        findViewById<CircularProgressIndicator>(ViewIds.cpiRam).max = totalMemoryMb
        findViewById<CircularProgressIndicator>(ViewIds.cpiRam).progress =
            totalMemoryMb - getAvailableMemory()

        // The two text labels receive byte values through formatBytes, which is why totalDataSpace
        // is multiplied by 1024 again here.
        findViewById<AppCompatTextView>(ViewIds.tvRamInfo).text =
            getString(R.string.phone_info, formatBytes(getUsedMemory()), getTotalMemoryText())
        findViewById<AppCompatTextView>(ViewIds.tvStorageInfo).text = getString(
            R.string.phone_info,
            formatBytes(usedStorage),
            formatBytes(totalDataSpace * 1024)
        )
    }

    /**
     * Does nothing more than call startInitialFlow, which starts the server ad load with this
     * activity.
     */
    private fun runStartupFlow() {

        startInitialFlow()
    }

    private fun startInitialFlow() {
        loadServerAds(this)
    }

    /**
     * Tiles ll1, ll2 and ll3 give the same actions as the junk cleaner, phone optimizer and scan
     * device tiles. A null view or an unlisted id matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll1 -> checkJunkCleanerPermission()
            R.id.ll2 -> openPhoneOptimizer()
            R.id.ll3 -> checkScanDevicePermission()
            R.id.ivEnd -> openSettings()
            R.id.llMoreFeatures -> openMoreFeatures()
            R.id.llCacheCleaner -> checkCacheUsagePermission()
            R.id.llJunkCleaner -> checkJunkCleanerPermission()
            R.id.llScanDevice -> checkScanDevicePermission()
            R.id.llDuplicateRemover -> checkDuplicatePermission()
            R.id.llBatterySaver -> checkBatterySaverPermission()
            R.id.llPhoneOptimizer -> openPhoneOptimizer()
            R.id.llCpuCooler -> checkCoolDownTimer()
            R.id.llBigFiles -> checkBigFilesPermission()
            R.id.ivRateHome -> showRateHomeDialog()
            R.id.ivInApp -> handleInAppClick()
        }
    }




    /**
     * Below Android 11 the check uses the runtime permissions in CleanerState.permissions, and a
     * denial returns through onRequestPermissionsResult under storagePermissionCode. On Android 11
     * and above it needs all-files access: accepting the dialog opens that settings page under
     * code 1008, which onActivityResult's 1008 branch handles. Declining only dismisses the
     * dialog.
     */
    private fun checkJunkCleanerPermission() {
        if (!isAndroid11OrAbove()) {
            if (hasAllPermissions(this, permissions.toTypedArray())) {

                navigateToDifferentScreen(createJunkCleanerIntent())
            } else {
                requestPermissions(
                    permissions.toTypedArray(),
                    storagePermissionCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                showPermissionDialogWithDefaults(
                    context = this@MainActivity,
                    title = getString(R.string.storage_permission_heading),
                    message = getString(R.string.storage_permission_junk),
                    onAccept = {
                        openAllFilesAccessSettings(this@MainActivity, 1008)
                    },
                    onDeny = {
                        getCurrentDialog()?.dismiss()
                    },
                )
            } else {
                navigateToDifferentScreen(createJunkCleanerIntent())
            }
        }
    }

    /**
     * Uses the same pattern as the junk cleaner check, with its own codes. The runtime request
     * uses cleanRequestCode and the all-files settings screen uses rescanRequestCode, so each
     * result routes back to the scan device screen.
     */
    private fun checkScanDevicePermission() {
        if (!isAndroid11OrAbove()) {
            if (hasAllPermissions(this, permissions.toTypedArray())) {
                navigateToDifferentScreen(createScanDeviceIntent())
            } else {
                requestPermissions(
                    permissions.toTypedArray(),
                    cleanRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                showPermissionDialogWithDefaults(
                    context = this@MainActivity,
                    title = getString(R.string.storage_permission_heading),
                    message = getString(R.string.storage_permission_virus),
                    onAccept = {
                        openAllFilesAccessSettings(this@MainActivity, rescanRequestCode)
                    },
                    onDeny = {
                        getCurrentDialog()?.dismiss()
                    },
                )
            } else {
                navigateToDifferentScreen(createScanDeviceIntent())
            }
        }
    }

    /**
     * For the duplicate remover, scanRequestCode is the runtime-request code and
     * settingsRequestCode is the all-files settings code. The matching result branches open
     * DuplicateInitialActivity once access is granted.
     */
    private fun checkDuplicatePermission() {
        if (!isAndroid11OrAbove()) {
            if (hasAllPermissions(this, permissions.toTypedArray())) {
                navigateToDifferentScreen(createDuplicateIntent())
            } else {
                requestPermissions(
                    permissions.toTypedArray(),
                    scanRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                showPermissionDialogWithDefaults(
                    context = this@MainActivity,
                    title = getString(R.string.storage_permission_heading),
                    message = getString(R.string.storage_permission_duplicate),
                    onAccept = {
                        openAllFilesAccessSettings(this@MainActivity, settingsRequestCode)
                    },
                    onDeny = {
                        getCurrentDialog()?.dismiss()
                    },
                )
            } else {
                navigateToDifferentScreen(createDuplicateIntent())
            }
        }
    }

    /**
     * For big files, deleteRequestCode is the runtime-request code and notifRequestCode is the
     * all-files settings code. The matching result branches open BigFilesCleaningActivity once
     * access is granted.
     */
    private fun checkBigFilesPermission() {
        if (!isAndroid11OrAbove()) {
            if (hasAllPermissions(this, permissions.toTypedArray())) {

                navigateToDifferentScreen(createBigFilesIntent())
            } else {
                requestPermissions(
                    permissions.toTypedArray(),
                    deleteRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                showPermissionDialogWithDefaults(
                    context = this@MainActivity,
                    title = getString(R.string.storage_permission_heading),
                    message = getString(R.string.storage_permission_big),
                    onAccept = {
                        openAllFilesAccessSettings(this@MainActivity, notifRequestCode)
                    },
                    onDeny = {
                        getCurrentDialog()?.dismiss()
                    },
                )
            } else {
                navigateToDifferentScreen(createBigFilesIntent())
            }
        }
    }

    /**
     * The battery saver needs permission to modify system settings, not storage access.
     * openWriteSettings receives no request code here, so which result branch runs on return
     * depends on that helper.
     */
    private fun checkBatterySaverPermission() {
        if (canWriteSettings(this@MainActivity)) {
            navigateToDifferentScreen(createBatterySaverIntent())
        } else {
            showPermissionDialogWithDefaults(
                context = this@MainActivity,
                title = getString(R.string.settings_permission_heading),
                message = getString(R.string.settings_permission_msg),
                onAccept = {
                    openWriteSettings(this@MainActivity)
                },
                onDeny = {
                    getCurrentDialog()?.dismiss()
                },
            )
        }
    }

    /**
     * The cache cleaner needs usage-access permission. The settings page opens under
     * sizeRequestCode, and the sizeRequestCode branch of onActivityResult checks again on return.
     */
    private fun checkCacheUsagePermission() {

        if (hasUsageStatsPermission(this)) {
            navigateToDifferentScreen(createCacheCleanerIntent())
        } else {
            showPermissionDialogWithDefaults(
                context = this@MainActivity,
                title = getString(R.string.app_usage),
                message = getString(R.string.app_usage_msg),
                onAccept = { openUsageAccessSettings(this@MainActivity, sizeRequestCode) },
                onDeny = {
                    getCurrentDialog()?.dismiss()
                },
            )
        }

    }

    /**
     * The timestamp stored under "coolDownTimer" is only read here. If the key is absent the
     * previous time is 0, so the difference is the whole epoch time and the cooler always opens.
     */
    private fun checkCoolDownTimer() {
        val currentTime = System.currentTimeMillis()
        val previousTime = AppPref.getInstance().sharedPreferences.getLong("coolDownTimer", 0L)
        val difference = currentTime - previousTime
        // Cooling again within 30 minutes only shows the finished screen
        if (difference < (30 * 60 * 1000)) {
            val intent = Intent(this@MainActivity, TaskFinishedActivity::class.java)
            intent.putExtra(senderKey, typeApps)
            navigateToDifferentScreen(intent)
        } else {
            navigateToDifferentScreen(Intent(this@MainActivity, CpuCoolerActivity::class.java))
        }
    }


    private fun openMoreFeatures() {
        navigateToDifferentScreen(Intent(this@MainActivity, MoreFeaturesActivity::class.java))
    }

    private fun openPhoneOptimizer() {

        navigateToDifferentScreen(createPhoneOptimizerIntent())
    }

    private fun openSettings() {
        navigateToDifferentScreen(Intent(this@MainActivity, SettingActivity::class.java))
    }

    private fun createJunkCleanerIntent(): Intent {
        return Intent(
            this@MainActivity,
            JunkCleanerActivity::class.java
        )
    }

    // The permission dialogs' named-argument lambdas, handed to PermissionHelper's dialog as listeners
    private fun showPermissionDialogWithDefaults(context: BaseActivity, title: String, message: String, onAccept: () -> Unit, onDeny: () -> Unit) =
        PermissionHelper.showPermissionDialog(context, title, message, { onAccept() }, { onDeny() })

    private fun createBatterySaverIntent(): Intent = Intent(this@MainActivity,BatterySaverActivity::class.java)

    private fun createBigFilesIntent() = Intent(this@MainActivity, BigFilesCleaningActivity::class.java)

    private fun createDuplicateIntent() =Intent(this@MainActivity,DuplicateInitialActivity::class.java)

    private fun createPhoneOptimizerIntent() =Intent(this@MainActivity,PhoneOptimizerActivity::class.java)



    private fun createCacheCleanerIntent() =
        Intent(this@MainActivity, CacheCleanerActivity::class.java)

    private fun createScanDeviceIntent() = Intent(this@MainActivity,ScanDeviceInitialActivity::class.java)




    /**
     * Every branch first clears BaseActivity.isExternalScreenOpen, because this callback runs when
     * a permission or settings screen returns. Each branch then checks the permission again. If it
     * is granted, the branch opens the feature. If not, it shows the same request again with the
     * same code, so the user can keep retrying until they decline.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Return from the pre-Android 11 storage flow for the junk cleaner. Without all
            // permissions, a dialog explains storage access and asks again under the same code.
            storagePermissionCode -> {
                BaseActivity.isExternalScreenOpen = false
                if (hasAllPermissions(this, permissions.toTypedArray())) {

                    navigateToDifferentScreen(createJunkCleanerIntent())
                } else {
                    PermissionHelper.requestPermissionWithDialog(
                        storagePermissionCode,
                        getString(R.string.storage_permission_heading),
                        getString(R.string.storage_access_permission),
                        permissions.toTypedArray(),
                        this
                    )
                }
            }

            cleanRequestCode -> {
                BaseActivity.isExternalScreenOpen = false

                if (hasAllPermissions(this, permissions.toTypedArray())) {

                    navigateToDifferentScreen(createScanDeviceIntent())
                } else {
                    PermissionHelper.requestPermissionWithDialog(
                        cleanRequestCode,
                        getString(R.string.storage_permission_heading),
                        getString(R.string.storage_access_permission),
                        permissions.toTypedArray(),
                        this
                    )
                }
            }

            // Unlike the branches beside it, this one only navigates when all permissions are held
            // and shows nothing otherwise.
            scanRequestCode -> {
                BaseActivity.isExternalScreenOpen = false

                if (hasAllPermissions(this, permissions.toTypedArray())) {
                    navigateToDifferentScreen(createDuplicateIntent())
                }
            }

            deleteRequestCode -> {
                BaseActivity.isExternalScreenOpen = false
                if (hasAllPermissions(this, permissions.toTypedArray())) {
                    navigateToDifferentScreen(createBigFilesIntent())
                } else {
                    PermissionHelper.requestPermissionWithDialog(
                        deleteRequestCode,
                        getString(R.string.storage_permission_heading),
                        getString(R.string.storage_access_permission),
                        permissions.toTypedArray(),
                        this
                    )
                }
            }


            // All-files result for scan device. The check only runs on Android 11 and above; on
            // older versions this branch just clears the flag.
            rescanRequestCode -> {
                BaseActivity.isExternalScreenOpen = false
                if (isAndroid11OrAbove()) {
                    if (Environment.isExternalStorageManager()) {
                        navigateToDifferentScreen(createScanDeviceIntent())
                    } else {
                        showPermissionDialogWithDefaults(
                            context = this@MainActivity,
                            title = getString(R.string.storage_permission_heading),
                            message = getString(R.string.storage_permission_virus),
                            onAccept = { openAllFilesAccessSettings(this@MainActivity, rescanRequestCode) },
                            onDeny = {
                                getCurrentDialog()?.dismiss()
                            },
                        )
                    }
                }
            }
            // All-files result for big files. It runs the same Android 11+ check and repeats the
            // dialog under notifRequestCode if access is still missing.
            notifRequestCode -> {
                BaseActivity.isExternalScreenOpen = false
                if (isAndroid11OrAbove()) {
                    if (Environment.isExternalStorageManager()) {
                        navigateToDifferentScreen(createBigFilesIntent())
                    } else {
                        showPermissionDialogWithDefaults(
                            context = this@MainActivity,
                            title = getString(R.string.storage_permission_heading),
                            message = getString(R.string.storage_permission_big),
                            onAccept = { openAllFilesAccessSettings(this@MainActivity, notifRequestCode) },
                            onDeny = {
                                getCurrentDialog()?.dismiss()
                            },
                        )
                    }
                }
            }
            // All-files result for the duplicate remover. If access is still missing, the dialog
            // is shown again under settingsRequestCode.
            settingsRequestCode -> {
                BaseActivity.isExternalScreenOpen = false
                if (isAndroid11OrAbove()) {
                    if (Environment.isExternalStorageManager()) {
                        navigateToDifferentScreen(createDuplicateIntent())
                    } else {
                        showPermissionDialogWithDefaults(
                            context = this@MainActivity,
                            title = getString(R.string.storage_permission_heading),
                            message =getString(R.string.storage_permission_duplicate),
                            onAccept = { openAllFilesAccessSettings(this@MainActivity, settingsRequestCode) },
                            onDeny = {
                                getCurrentDialog()?.dismiss()
                            },
                        )
                    }
                }
            }

            // 1008 is the same literal code that checkJunkCleanerPermission passes to the
            // all-files settings screen, so the two must change together.
            1008 -> {
                BaseActivity.isExternalScreenOpen = false
                if (isAndroid11OrAbove()) {
                    if (!Environment.isExternalStorageManager()) {

                        showPermissionDialogWithDefaults(
                            context = this@MainActivity,
                            title = getString(R.string.storage_permission_heading),
                            message = getString(R.string.storage_permission_junk),
                            onAccept = { openAllFilesAccessSettings(this@MainActivity, 1008) },
                            onDeny = {
                                getCurrentDialog()?.dismiss()
                            },
                        )


                    } else {
                        navigateToDifferentScreen(createJunkCleanerIntent())
                    }
                }
            }

            // If usage access is still missing, the dialog asks again under sizeRequestCode rather
            // than shareRequestCode, so the next return is handled by the branch below.
            shareRequestCode -> {
                BaseActivity.isExternalScreenOpen = false
                if (hasUsageStatsPermission(this@MainActivity)) {
                    navigateToDifferentScreen(createCacheCleanerIntent())
                } else {
                    showPermissionDialogWithDefaults(
                        context = this@MainActivity,
                        title = getString(R.string.app_usage),
                        message = getString(R.string.app_usage_msg),
                        onAccept = { openUsageAccessSettings(this@MainActivity, sizeRequestCode) },
                        onDeny = {
                            getCurrentDialog()?.dismiss()
                        },
                    )

                }
            }

            sizeRequestCode -> {
                BaseActivity.isExternalScreenOpen = false

                if (hasUsageStatsPermission(this)) {
                    navigateToDifferentScreen(createCacheCleanerIntent())
                } else {

                    showPermissionDialogWithDefaults(
                        context = this@MainActivity,
                        title = getString(R.string.app_usage),
                        message = getString(R.string.app_usage_msg),
                        onAccept = { openUsageAccessSettings(this@MainActivity, sizeRequestCode) },
                        onDeny = {
                            getCurrentDialog()?.dismiss()
                        },
                    )
                }
            }
            // The write-settings re-check for the battery saver. The dialog it shows calls
            // openWriteSettings without a code, as checkBatterySaverPermission does.
            CleanerState.permissionRequestCode  -> {
                BaseActivity.isExternalScreenOpen = false
                if (canWriteSettings(this@MainActivity)) {
                    navigateToDifferentScreen(createBatterySaverIntent())
                } else {
                    showPermissionDialogWithDefaults(
                        context = this@MainActivity,
                        title = getString(R.string.settings_permission_heading),
                        message = getString(R.string.settings_permission_msg),
                        onAccept = { openWriteSettings(this@MainActivity) },
                        onDeny = {
                            getCurrentDialog()?.dismiss()
                        },
                    )
                }
            }
        }
    }

    /**
     * Handles the runtime permission dialog for the pre-Android 11 flows. Only the first grant
     * result is checked. An empty result, such as an interrupted request, counts as a denial and
     * leads to the explanation dialog under the same code.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // The parameter named permissions hides the imported CleanerState.permissions, which is
        // why the branches below write out CleanerState.permissions in full.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == storagePermissionCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createJunkCleanerIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    storagePermissionCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_access_permission),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == cleanRequestCode) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createScanDeviceIntent())
            } else {

                PermissionHelper.requestPermissionWithDialog(
                    cleanRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_permission_virus),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == deleteRequestCode ) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createBigFilesIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    deleteRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_permission_big),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == scanRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createDuplicateIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    scanRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_permission_duplicate),
                    CleanerState.permissions.toTypedArray(),
                    this
                )

            }
        }
    }


    /**
     * Opens the rate-us dialog, whose positive action opens the Play Store listing.
     */
    private fun showRateHomeDialog() {
        showRateUsDialog(
            {
                openPlayStore()
            }
        )
    }

    /**
     * Delays the one-time notification worker by getMinutesUntilWindow minutes. enqueue is not
     * unique work, so each time this activity is created another request is added.
     */
    private fun scheduleNotificationWork() {
        val notificationWork = OneTimeWorkRequestBuilder<NotificationWorkStart>()
            .setInitialDelay(getMinutesUntilWindow(), TimeUnit.MINUTES).build()

        WorkManager.getInstance(applicationContext).enqueue(notificationWork)
    }

    /**
     * Set by the first Back press and reset two seconds later by a posted Runnable on the main
     * looper.
     */
    private var isExitPending = false
    /**
     * With a press at 0 s, the flag is set and the exit toast shows. A press at 1.5 s calls
     * finishAffinity, which closes this task's activities. A press at 2.5 s finds the flag already
     * reset and starts the cycle again.
     */
    override fun onBackPressed() {

        // A second back press within 2 seconds closes the app
        if (isExitPending) {
            finishAffinity()
        } else {
            isExitPending = true
            showToast(getString(R.string.exit_msg), true)
            Handler(Looper.getMainLooper()).postDelayed({
                isExitPending = false
            }, 2000)
        }
    }

    /**
     * Reads this app's own PackageInfo and passes it to VersionCheckDispatcher, which reports its
     * result on the listener below.
     */
    private fun checkPlayStoreVersion() {
        val checker = VersionCheckDispatcher(this)


        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        checker.checkInBackground(packageInfo!!, object : PlayStoreVersionListener {
            // The store version, date and isActive flag are logged to analytics first. When
            // isActive is true, the update dialog offers the store version, and accepting it opens
            // the Play Store and finishes this screen.
            override fun onResult(
                packageInfo: PackageInfo,
                version: String?,
                date: String?,
                isActive: Boolean
            ) {
                AnalyticsLogger.log("playStoreVersion",version!!)
                AnalyticsLogger.log("playStoreDate",date!!)
                AnalyticsLogger.log("isPublish","$isActive")


                if (isActive) showAppUpdateDialog(
                    version
                ) {
                    openPlayStore()
                    finish()
                }

            }
        })
    }

    /**
     * Runs from both init and onDone, so the pending-purchase dialog can appear at startup and
     * again after the consent result.
     */
    private fun checkPendingPurchase() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false))
            showBuyAdFreePendingDialog(this@MainActivity)
    }

    /**
     * The buy dialog appears only with a network connection, and confirming it starts the SKU
     * details query. Without a connection, a connection dialog is shown instead.
     */
    private fun handleInAppClick() {
        if (isInternetConnected()) {
            showBuyAdFreeDialog {
                querySkuDetails()
            }
        } else {
            showInternetConnectionDialog()
        }
    }
}
