/*
 * Hub screen that opens the cleaner tools, each only once the access it needs is in place. A tap
 * goes through onClick to a check method. That method either navigates at once or asks for access.
 * Below Android 11 it asks for runtime storage permissions; from Android 11 it asks for all-files
 * access. The battery saver needs write-settings access and the cache cleaner needs usage access.
 * Each request carries a request code, and onActivityResult or onRequestPermissionsResult matches
 * on that code to recheck the grant, then opens the matching screen or prompts again. Banner and
 * interstitial ads load at creation and again when onDone runs.
 */
package com.lorronia.phonecleaner.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.R.id as ViewIds
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import app.util.PermissionHelper
import app.util.getCurrentDialog
import app.util.isAndroid11OrAbove

/**
 * getConsentCallback hands this activity out as the ResultCallback, and the same instance is the
 * click listener for every tool row, so onDone and onClick both land here.
 */
class MoreFeaturesActivity : BaseActivity(), ResultCallback, View.OnClickListener {

    /**
     * Repeats the ad loading that init already did once, so AdUtils receives a second pair of load
     * calls for the same rlAds container.
     */
    override fun onDone() {
        setupAds()
    }

    /**
     * Supplies the layout whose views are looked up by id in setupToolbar, setupAds and
     * setClickListeners.
     */
    override fun getLayoutResId(): Int? {
        return R.layout.activity_more_features
    }

    override fun getConsentCallback(): ResultCallback {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init must follow super.onCreate because its findViewById calls need a content view, and
        // this class never sets one itself.
        init()
    }

    private fun init() {
        setupToolbar()
        setupAds()
        setClickListeners()
    }

    private fun setupToolbar() {
        // The end icon is made visible and given the back-arrow drawable; setClickListeners wires
        // it to onClick, where ivEnd calls finish, so it acts as the back button.
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setImageDrawable(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_backarrow
            )
        )

        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
            getString(R.string.more_features)
        findViewById<AppCompatImageView>(ViewIds.ivInApp).visibility = View.GONE

    }

    private fun setupAds() {
        // Called from both init and onDone; the banner is placed into the rlAds container found in
        // the layout.
        AdUtils.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setOnClickListener(this)

        // Only these two rows use safe calls, so the layout may omit llJunkCleaner or
        // llPhoneOptimizer; every other id here must exist or the call on the missing view throws.
        findViewById<LinearLayout>(ViewIds.llJunkCleaner)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llPhoneOptimizer)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llScanDevice).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCacheCleaner).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llBatterySaver).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCpuCooler).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llDuplicateRemover).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llBigFiles).setOnClickListener(this)
    }

    /**
     * Request codes split into three groups. The runtime-permission codes recheck the whole
     * CleanerState.permissions list. The all-files codes recheck
     * Environment.isExternalStorageManager. The last two recheck write-settings or usage access. A
     * grant that is still missing re-prompts with the same request code or the same grant handler,
     * so a later return lands in the same branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CleanerState.storagePermissionCode) {
            // Every branch clears isExternalScreenOpen before deciding where to go next.
            isExternalScreenOpen = false
            // Every entry in CleanerState.permissions must be held; a single missing one sends the
            // user back to the dialog with storagePermissionCode instead of opening
            // JunkCleanerActivity.
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createJunkCleanerIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.storagePermissionCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_access_permission),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == 1008) {
            // Returning from the all-files access screen opened for the junk cleaner
            isExternalScreenOpen = false
            // Environment.isExternalStorageManager exists only from API 30, so this guard must
            // come before the call; on older versions the branch ends after clearing the flag and
            // nothing opens.
            if (isAndroid11OrAbove()) {
                if (Environment.isExternalStorageManager()) {
                    navigateToDifferentScreen(createJunkCleanerIntent())
                } else {
                    // The retry dialog's allow handler reopens the all-files settings with 1008,
                    // so the next return comes back into this same branch.
                    PermissionHelper.showPermissionDialog(
                        activity = this,
                        requestMessage = getString(R.string.storage_permission_heading),
                        purposeMessage = getString(R.string.storage_permission_junk),
                        allowListener = { grantJunkStorageAccessOnResult(this, it) },
                        skipListener = { dismissJunkResultDialog(it) }
                    )
                }
            }
        } else if (requestCode == CleanerState.cleanRequestCode) {
            isExternalScreenOpen = false
            // Runtime-storage return for the scan-device flow started with cleanRequestCode;
            // granted opens ScanDeviceInitialActivity.
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createScanDeviceIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.cleanRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_access_permission),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == CleanerState.scanRequestCode) {
            isExternalScreenOpen = false
            // scanRequestCode belongs to the duplicate remover, so a full grant here opens
            // DuplicateInitialActivity.
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createDuplicateIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.scanRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_access_permission),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == CleanerState.deleteRequestCode) {
            isExternalScreenOpen = false
            // deleteRequestCode belongs to the big-files flow; a full grant opens
            // BigFilesCleaningActivity.
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createBigFilesIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.deleteRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_access_permission),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == CleanerState.permissionRequestCode) {
            isExternalScreenOpen = false
            // On a grant this calls checkBatterySaverAccess rather than navigating directly, so
            // write-settings access is tested a second time before BatterySaverActivity opens.
            if (PermissionHelper.canWriteSettings(this)) {
                checkBatterySaverAccess()
            } else {
                PermissionHelper.showPermissionDialog(
                    this,
                    getString(R.string.settings_permission_heading),
                    getString(R.string.settings_permission_msg),
                    { grantSettingsAccessOnResult(this, it) },
                    { dismissSettingsResultDialog(it) })
            }
        } else if (requestCode == CleanerState.sizeRequestCode) {
            isExternalScreenOpen = false
            // Usage access return for the cache cleaner; a still-missing grant offers
            // grantUsageAccessOnResult, which reopens the usage settings with sizeRequestCode.
            if (PermissionHelper.isUsageStatsOpAllowed(this)) {
                navigateToDifferentScreen(createCacheCleanerIntent())
            } else {
                PermissionHelper.showPermissionDialog(
                    this,
                    getString(R.string.app_usage),
                    getString(R.string.app_usage_msg),
                    { grantUsageAccessOnResult(this, it) },
                    { dismissUsageResultDialog(it) })
            }
        } else if (requestCode == CleanerState.settingsRequestCode) {
            isExternalScreenOpen = false
            // settingsRequestCode is the all-files code of the duplicate remover, so a grant opens
            // DuplicateInitialActivity and a refusal offers the duplicate-specific dialog again.
            if (isAndroid11OrAbove()) {
                if (Environment.isExternalStorageManager()) {
                    navigateToDifferentScreen(createDuplicateIntent())
                } else {
                    PermissionHelper.showPermissionDialog(
                        activity = this,
                        requestMessage = getString(R.string.storage_permission_heading),
                        purposeMessage = getString(R.string.storage_permission_duplicate),
                        allowListener = { grantDuplicateAccessOnResult(this, it) },
                        skipListener = { dismissDuplicateResultDialog(it) }
                    )
                }
            }
        } else if (requestCode == CleanerState.rescanRequestCode) {
            isExternalScreenOpen = false
            // rescanRequestCode is the all-files code of the scan-device flow; the retry dialog
            // reuses rescanRequestCode through grantVirusAccessOnResult.
            if (isAndroid11OrAbove()) {
                if (Environment.isExternalStorageManager()) {
                    navigateToDifferentScreen(createScanDeviceIntent())
                } else {
                    PermissionHelper.showPermissionDialog(
                        activity = this,
                        requestMessage = getString(R.string.storage_permission_heading),
                        purposeMessage = getString(R.string.storage_permission_virus),
                        allowListener = { grantVirusAccessOnResult(this, it) },
                        skipListener = { dismissVirusResultDialog(it) }
                    )
                }
            }
        } else if (requestCode == CleanerState.notifRequestCode) {
            isExternalScreenOpen = false
            // notifRequestCode is the all-files code of the big-files flow;
            // openBigFilesStorageSettings keeps that code on a retry.
            if (isAndroid11OrAbove()) {
                if (Environment.isExternalStorageManager()) {
                    navigateToDifferentScreen(createBigFilesIntent())
                } else {
                    PermissionHelper.showPermissionDialog(
                        activity = this,
                        requestMessage = getString(R.string.storage_permission_heading),
                        purposeMessage = getString(R.string.storage_permission_big),
                        allowListener = { openBigFilesStorageSettings(this, it) },
                        skipListener = { dismissBigFilesDialog(it) }
                    )
                }
            }
        }
    }

    /**
     * v is nullable; a null view or an id with no branch matches nothing and the tap is ignored.
     * llCpuCooler and llPhoneOptimizer open their screens without any permission check.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> {
                finish()
            }

            R.id.llJunkCleaner -> {
                checkJunkAccess()
            }

            R.id.llScanDevice -> {
                checkVirusScanAccess()
            }

            R.id.llDuplicateRemover -> {
                checkDuplicateAccess()
            }

            R.id.llBigFiles -> {
                checkBigFilesAccess()
            }

            R.id.llBatterySaver -> {
                checkBatterySaverAccess()
            }

            R.id.llCacheCleaner -> {
                checkAppUsageAccess()
            }

            R.id.llCpuCooler -> {
                openCpuCooler()
            }

            R.id.llPhoneOptimizer -> {
                openPhoneOptimizer()
            }
        }
    }

    /**
     * Each factory builds an explicit intent to one tool screen. The click checks and the result
     * handlers both use them, so a tool opens the same way whether reached by a tap or after a
     * grant.
     */
    private fun createJunkCleanerIntent(): Intent {
        return Intent(this, JunkCleanerActivity::class.java)
    }

    private fun createScanDeviceIntent(): Intent {
        return Intent(this, ScanDeviceInitialActivity::class.java)
    }

    private fun createDuplicateIntent(): Intent {
        return Intent(this, DuplicateInitialActivity::class.java)
    }

    private fun createBigFilesIntent(): Intent {
        return Intent(this, BigFilesCleaningActivity::class.java)
    }

    private fun createBatterySaverIntent(): Intent {
        return Intent(this, BatterySaverActivity::class.java)
    }

    private fun createCacheCleanerIntent(): Intent {
        return Intent(this, CacheCleanerActivity::class.java)
    }

    /**
     * Below Android 11, runtime storage permissions decide, and missing ones are requested with
     * storagePermissionCode, answered in onRequestPermissionsResult. From Android 11, all-files
     * access decides, and the dialog's allow button opens its settings page with 1008, answered in
     * onActivityResult.
     */
    private fun checkJunkAccess() {
        if (!isAndroid11OrAbove()) {
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createJunkCleanerIntent())
            } else {
                requestPermissions(
                    CleanerState.permissions.toTypedArray(),
                    CleanerState.storagePermissionCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                PermissionHelper.showPermissionDialog(
                    activity = this,
                    requestMessage = getString(R.string.storage_permission_heading),
                    purposeMessage = getString(R.string.storage_permission_junk),
                    allowListener = { grantJunkStorageAccess(this, it) },
                    skipListener = { dismissJunkDialog(it) }
                )
            } else {
                navigateToDifferentScreen(createJunkCleanerIntent())
            }
        }
    }

    /**
     * Shared by the battery-saver tap and the permissionRequestCode return in onActivityResult;
     * unlike the storage checks it has no Android version split.
     */
    private fun checkBatterySaverAccess() {
        if (PermissionHelper.canWriteSettings(this)) {
            navigateToDifferentScreen(createBatterySaverIntent())
        } else {
            PermissionHelper.showPermissionDialog(
                activity = this,
                requestMessage = getString(R.string.settings_permission_heading),
                purposeMessage = getString(R.string.settings_permission_msg),
                allowListener = { grantSettingsPermission(this, it) },
                skipListener = { dismissBatterySaverDialog(it) }
            )
        }
    }

    /**
     * Same shape as checkJunkAccess, using cleanRequestCode for runtime permissions and
     * rescanRequestCode for all-files access; both routes end at ScanDeviceInitialActivity.
     */
    private fun checkVirusScanAccess() {
        if (!isAndroid11OrAbove()) {
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createScanDeviceIntent())
            } else {
                requestPermissions(
                    CleanerState.permissions.toTypedArray(),
                    CleanerState.cleanRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                PermissionHelper.showPermissionDialog(
                    activity = this,
                    requestMessage = getString(R.string.storage_permission_heading),
                    purposeMessage = getString(R.string.storage_permission_virus),
                    allowListener = { grantVirusStorageAccess(this, it) },
                    skipListener = { dismissVirusDialog(it) }
                )
            } else {
                navigateToDifferentScreen(createScanDeviceIntent())
            }
        }
    }

    /**
     * Same shape again, with scanRequestCode for runtime permissions and settingsRequestCode for
     * all-files access, both leading to DuplicateInitialActivity.
     */
    private fun checkDuplicateAccess() {
        if (!isAndroid11OrAbove()) {
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createDuplicateIntent())
            } else {
                requestPermissions(
                    CleanerState.permissions.toTypedArray(),
                    CleanerState.scanRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                PermissionHelper.showPermissionDialog(
                    activity = this,
                    requestMessage = getString(R.string.storage_permission_heading),
                    purposeMessage = getString(R.string.storage_permission_duplicate),
                    allowListener = { grantDuplicateStorageAccess(this, it) },
                    skipListener = { dismissDuplicateDialog(it) }
                )
            } else {
                navigateToDifferentScreen(createDuplicateIntent())
            }
        }
    }

    /**
     * Big-files variant, using deleteRequestCode for runtime permissions and notifRequestCode for
     * all-files access before BigFilesCleaningActivity opens.
     */
    private fun checkBigFilesAccess() {
        if (!isAndroid11OrAbove()) {
            if (PermissionHelper.hasAllPermissions(
                    this,
                    CleanerState.permissions.toTypedArray()
                )
            ) {
                navigateToDifferentScreen(createBigFilesIntent())
            } else {
                requestPermissions(
                    CleanerState.permissions.toTypedArray(),
                    CleanerState.deleteRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                PermissionHelper.showPermissionDialog(
                    activity = this,
                    requestMessage = getString(R.string.storage_permission_heading),
                    purposeMessage = getString(R.string.storage_permission_big),
                    allowListener = { grantStorageAccessForBigFiles(this, it) },
                    skipListener = { dismissStorageDialog(it) }
                )
            } else {
                navigateToDifferentScreen(createBigFilesIntent())
            }
        }
    }

    /**
     * Cache cleaner access is gated on usage access only; the dialog's allow button opens the
     * usage settings with sizeRequestCode, rechecked in onActivityResult.
     */
    private fun checkAppUsageAccess() {
        if (PermissionHelper.isUsageStatsOpAllowed(this)) {
            navigateToDifferentScreen(createCacheCleanerIntent())
        } else {
            PermissionHelper.showPermissionDialog(
                activity = this,
                requestMessage = getString(R.string.app_usage),
                purposeMessage = getString(R.string.app_usage_msg),
                allowListener = { grantUsageAccess(this, it) },
                skipListener = { dismissUsageDialog(it) }
            )
        }
    }

    /**
     * coolDownTimer holds a millisecond timestamp and reads as 0 when never stored, so currentTime
     * minus 0 far exceeds the limit and the cooler opens. Example: a stored 1,000,000 with now at
     * 2,000,000 gives 1,000,000, under 1,800,000, so TaskFinishedActivity opens with senderKey set
     * to typeApps. With now at 2,900,000 the gap is 1,900,000 and CpuCoolerActivity opens. This
     * class only reads the key.
     */
    private fun openCpuCooler() {
        val currentTime = System.currentTimeMillis()
        val coolDownTimer = AppPref.getInstance().sharedPreferences.getLong(
            "coolDownTimer", 0
        )
        // Cooling ran within the last 30 minutes: show the finished screen instead
        if (currentTime - coolDownTimer < 1800000) {
            val intent = Intent(this, TaskFinishedActivity::class.java)
            intent.putExtra(CleanerState.senderKey, CleanerState.typeApps)
            navigateToDifferentScreen(intent)
        } else {
            navigateToDifferentScreen(Intent(this, CpuCoolerActivity::class.java))
        }

    }

    private fun openPhoneOptimizer() {
        navigateToDifferentScreen(createPhoneOptimizerIntent())
    }

    private fun createPhoneOptimizerIntent(): Intent {
        return Intent(this, PhoneOptimizerActivity::class.java)
    }

    /**
     * Allow handler of the first junk dialog; it passes 1008, the code that the matching
     * onActivityResult branch tests for.
     */
    private fun grantJunkStorageAccess(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            1008
        )
    }

    /**
     * Every skip handler in this class dismisses whatever getCurrentDialog returns, does nothing
     * when that is null, and starts no navigation, so the user stays on this screen.
     */
    private fun dismissJunkDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Passes rescanRequestCode, so the return from settings is handled by the scan-device
     * all-files branch.
     */
    private fun grantVirusStorageAccess(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            CleanerState.rescanRequestCode
        )
    }

    private fun dismissVirusDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Passes settingsRequestCode, tying the return to the duplicate remover branch of
     * onActivityResult.
     */
    private fun grantDuplicateStorageAccess(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            CleanerState.settingsRequestCode
        )
    }

    private fun dismissDuplicateDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Passes notifRequestCode, tying the return to the big-files branch of onActivityResult.
     */
    private fun grantStorageAccessForBigFiles(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            CleanerState.notifRequestCode
        )
    }

    private fun dismissStorageDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Usage access is requested through its own settings page with sizeRequestCode, the code the
     * cache cleaner branch of onActivityResult tests.
     */
    private fun grantUsageAccess(activity: Activity, view: View) {
        PermissionHelper.openUsageAccessSettings(
            activity,
            CleanerState.sizeRequestCode
        )

    }

    private fun dismissUsageDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Unlike the storage and usage handlers, no request code is passed from this class when the
     * write-settings page is opened.
     */
    private fun grantSettingsPermission(activity: Activity, view: View) {
        PermissionHelper.openWriteSettings(activity)
    }

    private fun dismissBatterySaverDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Retry counterpart of grantJunkStorageAccess with the same call and the same 1008, so first
     * and repeated grants end in one onActivityResult branch.
     */
    private fun grantJunkStorageAccessOnResult(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            1008
        )
    }

    private fun dismissJunkResultDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Retry counterpart of grantVirusStorageAccess, keeping rescanRequestCode.
     */
    private fun grantVirusAccessOnResult(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            CleanerState.rescanRequestCode
        )
    }

    private fun dismissVirusResultDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Retry counterpart of grantDuplicateStorageAccess, keeping settingsRequestCode.
     */
    private fun grantDuplicateAccessOnResult(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            CleanerState.settingsRequestCode
        )
    }

    private fun dismissDuplicateResultDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Retry counterpart of grantStorageAccessForBigFiles, keeping notifRequestCode.
     */
    private fun openBigFilesStorageSettings(activity: Activity, view: View) {
        PermissionHelper.openAllFilesAccessSettings(
            activity,
            CleanerState.notifRequestCode
        )
    }

    private fun dismissBigFilesDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Retry counterpart of grantUsageAccess, keeping sizeRequestCode for the cache cleaner branch.
     */
    private fun grantUsageAccessOnResult(activity: Activity, view: View) {
        PermissionHelper.openUsageAccessSettings(
            activity,
            CleanerState.sizeRequestCode
        )
    }

    private fun dismissUsageResultDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Retry counterpart of grantSettingsPermission, also opening write settings with no request
     * code from this class.
     */
    private fun grantSettingsAccessOnResult(activity: Activity, view: View) {
        PermissionHelper.openWriteSettings(activity)
    }

    private fun dismissSettingsResultDialog(view: View) {
        getCurrentDialog()?.dismiss()
    }

    /**
     * Answers the runtime requests that the check methods make below Android 11. Only
     * grantResults[0] is tested, so when CleanerState.permissions holds several entries the first
     * alone decides. An empty array, which Android delivers when the request is interrupted,
     * counts as denied and leads to the re-prompt.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CleanerState.storagePermissionCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createJunkCleanerIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.storagePermissionCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_access_permission),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == CleanerState.cleanRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createScanDeviceIntent())
            } else {
                // On denial this path uses a tool-specific message (virus, big files, duplicate),
                // while the matching onActivityResult branches all reuse
                // storage_access_permission.
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.cleanRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_permission_virus),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == CleanerState.deleteRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createBigFilesIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.deleteRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_permission_big),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == CleanerState.scanRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(createDuplicateIntent())
            } else {
                PermissionHelper.requestPermissionWithDialog(
                    CleanerState.scanRequestCode,
                    getString(R.string.storage_permission_heading),
                    getString(R.string.storage_permission_duplicate),
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == CleanerState.permissionRequestCode) {
            // This branch has no else, so a refused write-settings grant here ends silently with
            // the user left on this screen.
            if (PermissionHelper.canWriteSettings(this)) {
                navigateToDifferentScreen(createBatterySaverIntent())
            }
        }
    }

}
