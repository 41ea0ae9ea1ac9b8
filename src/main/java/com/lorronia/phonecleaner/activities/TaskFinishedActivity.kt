/*
 * Shows a screen whose header reports on the tool named by the int under senderKey and whose cards
 * offer the other tools. init runs setup in a fixed order, and populateMenuItems fills menuItems,
 * whose positions tie each card slot to a tool for both binding and onClick. A card tap goes
 * through openTask to a per-tool check of the access that tool needs, then either opens the tool,
 * usually with an interstitial ad, or asks for access. Answers return through
 * onRequestPermissionsResult and onActivityResult, matched by request code, and open the same tool
 * screen once access is present.
 */
package com.lorronia.phonecleaner.activities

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
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.ActivityModel
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import app.util.PermissionHelper
import app.util.CleanerState.bigFilesAccessRequestCode
import app.util.CleanerState.cleanRequestCode
import app.util.CleanerState.deleteCountKey
import app.util.CleanerState.deleteRequestCode
import app.util.getCurrentDialog
import app.util.isAndroid11OrAbove
import app.util.CleanerState.notifRequestCode
import app.util.PermissionHelper.requestPermissionWithDialog
import app.util.CleanerState.rescanRequestCode
import app.util.resetCounters
import app.util.CleanerState.scanProgress
import app.util.CleanerState.selectedCount
import app.util.CleanerState.senderKey
import app.util.CleanerState.settingsRequestCode
import app.util.CleanerState.sizeRequestCode
import app.util.CleanerState.sizeSortKey
import app.util.CleanerState.storagePermissionCode
import app.util.CleanerState.typeApps
import app.util.CleanerState.typeAudio
import app.util.CleanerState.typeDocuments
import app.util.CleanerState.typeFiles
import app.util.CleanerState.typeImages
import app.util.CleanerState.typeJunk
import app.util.CleanerState.typeVideo
import app.util.CleanerState.permissionRequestCode as writeSettingsRequestCode

/**
 * One activity serves as both the ResultCallback, whose onDone reloads ads, and the single click
 * listener for every card and the toolbar end icon, so all taps are dispatched by view id in
 * onClick.
 */
class TaskFinishedActivity : BaseActivity(), ResultCallback, View.OnClickListener {

    /**
     * Replaced in handleIntent by the senderKey extra, which uses the same 90 as its default. It
     * is only read there, to pick the header and the menu entry to drop.
     */
    private var activityType: Int = 90
    /**
     * Ordered tool entries shared by the bind methods and onClick: entry i is drawn into a card
     * slot and the tap on that slot reads entry i again. populateMenuItems only appends, so it
     * must run once per instance or entries would repeat.
     */
    private val menuItems: MutableList<ActivityModel> = mutableListOf()

    /**
     * Picks the Lottie animation, title, subtitle and toolbar title for the sending tool from its
     * id. Branches set different subsets: the cache and optimizer branches leave the subtitle as
     * the layout has it, and an id that matches no branch keeps the toolbar title that
     * setupToolbar wrote.
     */
    private fun bindHeader(activityId: Int) {
        if (activityId == scanProgress) {
            findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.junkcleaner))
            // Only presence of the sizeSortKey String decides the title. Absent gives the no-junk
            // text; present, e.g. "120 MB", passes that text as the one format argument of the
            // clean-up string.
            if (intent.getStringExtra(sizeSortKey) == null) {
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.no_junk_found)
            } else {
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(
                    R.string._3_72_gb_clean_up_complete, intent.getStringExtra(
                        sizeSortKey
                    )
                )
            }
            findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text = getString(R.string.continue_to_free_up_more_space)
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.junk_cleaner)
        } else if (activityId == typeJunk) {
            findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.duplicate_remover))
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.duplicate_cleaner)
            findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.duplicate_files)
            // Absent extra and an explicit 0 both read as 0 and show the no-duplicates text. A
            // count of 4 is turned into "4" and passed as the format argument of the delete
            // string.
            val deletedCount: Int = intent.getIntExtra(deleteCountKey, 0)
            if (deletedCount == 0) {
                findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text = getString(R.string.no_duplicate_files_found)
            } else {
                findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text =
                    getString(R.string.duplicate_files_delete, deletedCount.toString())
            }
        } else if (activityId == typeFiles) {
            findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.bigfiles))
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.big_files_cleaner)
            findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.big_files)
            // Same rule as the duplicate branch, with the big-files strings: 0 or a missing extra
            // gives the none-found text, any other count is formatted into the message.
            val deletedCount: Int = intent.getIntExtra(deleteCountKey, 0)
            if (deletedCount == 0) {
                findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text = getString(R.string.no_big_files_found)
            } else
                findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text =
                    getString(R.string.big_files_delete, deletedCount.toString())
        } else if (activityId == typeAudio) {
            findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.batterysaver))
            findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.battery_optimized)
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.battery_saver)
            findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text = getString(R.string.extended_your_battery_life)
        } else if (activityId == typeVideo) {
            findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.scandevice))
            findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.zero)
            findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text = getString(R.string.secuity_threat)
            // Puts ic_shield_scan at the start of the subtitle at its own size; the zeros leave
            // the top, end and bottom positions without a drawable.
            findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_shield_scan,
                0,
                0,
                0
            )
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.scan_device)
            // Writes the shared CleanerState value, so any screen that reads selectedCount
            // afterwards sees 0 once this branch has run.
            selectedCount = 0
        } else if (activityId == typeApps) {
            // Cool-down check, duplicated in openCpuCooler with the same preference key and
            // window. The window is 30 * 60 * 1000 = 1,800,000 ms. With a saved time t0, a visit
            // at t0 + 10 min gives a difference of 600,000, below the window, so the "phone is
            // cool" text shows.
            val currentTime: Long = System.currentTimeMillis()
            // A key that was never saved reads as 0, so the difference is the whole current time
            // and the first visit takes the else branch.
            val lastCoolDownTime: Long =
                AppPref.getInstance().sharedPreferences.getLong("coolDownTimer", 0L)
            val coolDownDuration: Long = 30 * 60 * 1000L

            if (currentTime - lastCoolDownTime < coolDownDuration) {
                findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.cpucooler))
                findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.cpu_cooler)
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.phone_is_cool)
                findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text = getString(R.string.sit_back_and_relax)
            } else {
                // The timestamp is saved only outside the window, so the 30 minutes restart from
                // the visit that showed "cooled down". A visit at t0 + 31 min shows that text and
                // saves a new time.
                AppPref.getInstance().setValue("coolDownTimer", System.currentTimeMillis())
                findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.cpucooler))
                findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.cpu_cooler)
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.phone_cooled_down)
                findViewById<AppCompatTextView>(R.id.tvTaskSubTitle).text = getString(R.string.phone_performance_enchanced)
            }
        } else if (activityId == typeDocuments) {
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.cache_cleaner)
            findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.cacheclean))
            // As in the junk branch, only presence of the extra counts here; its text is not
            // shown, it just picks between the two cache titles.
            if (intent.getStringExtra(sizeSortKey) == null) {
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.cache_cleaned)
            } else
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.cache_cleaned_successfully)
        } else if (activityId == typeImages) {
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.phone_optimizer)
            // Presence of sizeSortKey picks the "storage freed" title over the "already optimized"
            // one; the extra's value itself is not displayed.
            if (intent.getStringExtra(sizeSortKey) == null) {
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.phone_already_optimized)
            } else {
                findViewById<AppCompatTextView>(R.id.tvTaskTitle).text = getString(R.string.storage_feed)
            }
            findViewById<LottieAnimationView>(R.id.ivLottieIcon).setAnimation(getString(R.string.phoneoptimizer))
        }
    }

    /**
     * Android 11 and above path. Entries 0 to 4 go to slots 2, 3, 5, 6 and 7, skipping slots 4 and
     * 8, which hideOptionalCards has hidden. Entries past index 4 are not drawn, and the onClick
     * branch for this version reads the same five positions.
     */
    private fun bindFilteredMenuItems() {
        menuItems.forEachIndexed { index, model ->
            when (index) {
                0 -> {
                    findViewById<LottieAnimationView>(R.id.lav2).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv2).text = getString(model.activityName)
                }

                1 -> {
                    findViewById<LottieAnimationView>(R.id.lav3).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv3).text = getString(model.activityName)
                }

                2 -> {
                    findViewById<LottieAnimationView>(R.id.lav5).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv5).text = getString(model.activityName)
                }

                3 -> {
                    findViewById<LottieAnimationView>(R.id.lav6).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv6).text = getString(model.activityName)
                }

                4 -> {
                    findViewById<LottieAnimationView>(R.id.lav7).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv7).text = getString(model.activityName)
                }
            }
        }
    }

    /**
     * Below Android 11 path. Entry i goes to slot i + 2, so a seven-entry list fills slots 2
     * through 8, matching the nine-case onClick branch for older versions.
     */
    private fun bindAllMenuItems() {
        menuItems.forEachIndexed { index, model ->
            when (index) {
                0 -> {
                    findViewById<LottieAnimationView>(R.id.lav2).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv2).text = getString(model.activityName)
                }

                1 -> {
                    findViewById<LottieAnimationView>(R.id.lav3).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv3).text = getString(model.activityName)
                }

                2 -> {
                    findViewById<LottieAnimationView>(R.id.lav4).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv4).text = getString(model.activityName)
                }

                3 -> {
                    findViewById<LottieAnimationView>(R.id.lav5).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv5).text = getString(model.activityName)
                }

                4 -> {
                    findViewById<LottieAnimationView>(R.id.lav6).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv6).text = getString(model.activityName)
                }

                5 -> {
                    findViewById<LottieAnimationView>(R.id.lav7).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv7).text = getString(model.activityName)
                }

                6 -> {
                    findViewById<LottieAnimationView>(R.id.lav8).setAnimation(
                        getString(
                            model.activityLottie
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.tv8).text = getString(model.activityName)
                }
            }
        }
    }

    /**
     * Builds the shortcut list in a fixed order of eight tools, each with its id, card title and
     * animation string. The sending tool's entry is then removed, and on Android 11 and above two
     * more ids are filtered out, so the list length depends on both the id and the version.
     */
    private fun populateMenuItems(activityId: Int) {
        menuItems.add(
            ActivityModel(
                scanProgress,
                R.string.junk_n_cleaner,
                R.string.junkcleaner
            )
        )
        menuItems.add(
            ActivityModel(
                typeImages,
                R.string.phone_noptimizer,
                R.string.phoneoptimizer
            )
        )
        menuItems.add(
            ActivityModel(
                typeVideo,
                R.string.scan_ndevice,
                R.string.scandevice
            )
        )
        menuItems.add(
            ActivityModel(
                typeAudio,
                R.string.battery_nsaver,
                R.string.batterysaver
            )
        )
        menuItems.add(
            ActivityModel(
                typeDocuments,
                R.string.cache_ncleaner,
                R.string.cacheclean
            )
        )
        menuItems.add(
            ActivityModel(
                typeApps,
                R.string.cpu_n_cooler,
                R.string.cpucooler
            )
        )
        menuItems.add(
            ActivityModel(
                typeJunk,
                R.string.duplicate_nremover,
                R.string.duplicate_remover
            )
        )
        menuItems.add(
            ActivityModel(
                typeFiles,
                R.string.big_files_n_cleaner,
                R.string.bigfiles
            )
        )
        // removeAt treats activityId as a list position, not as a value to look up, so the entry
        // dropped is whichever tool was added at that index in the order above.
        menuItems.removeAt(activityId)
        // removeIf matches by id and drops only entries still present. From 7 entries this leaves
        // 5, or 6 when the entry removed by position was already one of these two tools.
        if (isAndroid11OrAbove())
            menuItems.removeIf { model ->
                model.activityId == scanProgress || model.activityId == typeDocuments
            }
    }

    /**
     * Runs first in init, so everything bindHeader writes later replaces what is set here.
     */
    private fun setupToolbar() {
        // OR-ing keeps the flags already present; the light-status-bar flag asks the system for
        // dark status icons to show against the offWhite bar colour set next.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = ContextCompat.getColor(this, R.color.offWhite)
        // The end icon becomes a back arrow; setClickListeners wires it, and onClick sends it to
        // openMainActivity.
        findViewById<AppCompatImageView>(R.id.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageDrawable(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_backarrow_blue
            )
        )
        // Default toolbar title, kept only when bindHeader matches no branch for the sender id.
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.junk_cleaner)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).setTextColor(
            ContextCompat.getColor(this, R.color.end_color)
        )
    }

    /**
     * Puts a banner into rlAds and starts an interstitial load. It is called from init and again
     * from onDone, so it can run twice in one visit.
     */
    private fun loadAds() {
        AdUtils.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    /**
     * Only called on Android 11 and above, where bindFilteredMenuItems never fills ll4 and ll8 and
     * onClick has no case for them.
     */
    private fun hideOptionalCards() {
        findViewById<LinearLayout>(R.id.ll4).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll8).visibility = View.GONE
    }

    /**
     * ResultCallback entry point, reached through the object returned by getConsentCallback below;
     * it only reloads ads.
     */
    override fun onDone() {
        loadAds()
    }

    /**
     * Each create*Intent helper targets one tool and marks the launch with fromResultScreen =
     * true. The same helper is reused by the menu path and by both result handlers, so every
     * launch of a tool from this screen carries the flag.
     */
    private fun createBigFilesIntent(): Intent {
        val intent = Intent(this, BigFilesCleaningActivity::class.java)
        intent.putExtra("fromResultScreen", true)
        return intent
    }

    /**
     * Does not call super, so back never just closes this screen; it goes to MainActivity with an
     * interstitial, the same as the home card and the end icon.
     */
    override fun onBackPressed() {
        openMainActivity()
    }

    override fun getLayoutResId(): Int? = R.layout.activity_task_finished

    /**
     * Returns this activity, which makes onDone the callback reached through BaseActivity on this
     * screen.
     */
    override fun getConsentCallback(): ResultCallback? = this

    private fun createScanDeviceIntent(): Intent {
        val intent = Intent(this, ScanDeviceInitialActivity::class.java)
        intent.putExtra("fromResultScreen", true)
        return intent
    }

    private fun createBatterySaverIntent(): Intent {
        val intent = Intent(this, BatterySaverActivity::class.java)
        intent.putExtra("fromResultScreen", true)
        return intent
    }

    private fun createPhoneOptimizerIntent(): Intent {
        val intent = Intent(this, PhoneOptimizerActivity::class.java)
        intent.putExtra("fromResultScreen", true)
        return intent
    }

    private fun createDuplicateIntent(): Intent {
        val intent = Intent(this, DuplicateInitialActivity::class.java)
        intent.putExtra("fromResultScreen", true)
        return intent
    }

    private fun createJunkCleanerIntent(): Intent {
        val intent = Intent(this, JunkCleanerActivity::class.java)
        intent.putExtra("fromResultScreen", true)
        return intent
    }

    private fun createCacheCleanerIntent(): Intent {
        val intent = Intent(this, CacheCleanerActivity::class.java)
        intent.putExtra("fromResultScreen", true)
        return intent
    }

    /**
     * Maps a menu entry's id to its tool's access check. It is reached only from onClick with ids
     * taken from menuItems. On Android 11 and above those no longer include scanProgress or
     * typeDocuments, so requestStorageForJunk and openCacheCleaner run there only below Android
     * 11. An id matching no branch does nothing.
     */
    private fun openTask(activityId: Int) {
        if (activityId == scanProgress) {
            requestStorageForJunk()
        } else if (activityId == typeImages) {
            openPhoneOptimizer()
        } else if (activityId == typeVideo) {
            requestStorageForVirusScan()
        } else if (activityId == typeAudio) {
            openBatterySaver()
        } else if (activityId == typeDocuments) {
            openCacheCleaner()
        } else if (activityId == typeApps) {
            openCpuCooler()
        } else if (activityId == typeJunk) {
            requestStorageForDuplicates()
        } else if (activityId == typeFiles) {
            requestStorageForBigFiles()
        }
    }

    /**
     * No version check here, since on newer versions this entry is filtered out of the menu.
     * Without all CleanerState permissions it asks at runtime under storagePermissionCode, and the
     * answer comes to the first branch of onRequestPermissionsResult.
     */
    private fun requestStorageForJunk() {
        if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
            navigateToDifferentScreen(
                createJunkCleanerIntent(),
                animationLeftToRight = true
            )
            AdUtils.showInterstitialAd(this)
        } else {
            requestPermissions(CleanerState.permissions.toTypedArray(), storagePermissionCode)
        }
    }

    private fun openPhoneOptimizer() {
        navigateToDifferentScreen(createPhoneOptimizerIntent(), animationLeftToRight = true)
        AdUtils.showInterstitialAd(this)
    }

    /**
     * Below Android 11 it uses runtime permissions under cleanRequestCode. From Android 11 it
     * checks all-files access; the dialog's positive button opens that settings page with
     * rescanRequestCode, matched in onActivityResult, and the negative one dismisses the current
     * dialog. When access is already held, this newer-version path navigates without an
     * interstitial.
     */
    private fun requestStorageForVirusScan() {
        if (!isAndroid11OrAbove()) {
            if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                navigateToDifferentScreen(
                    createScanDeviceIntent(),
                    animationLeftToRight = true
                )
                AdUtils.showInterstitialAd(this)
            } else {
                requestPermissions(
                    CleanerState.permissions.toTypedArray(),
                    cleanRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_permission_virus)
                PermissionHelper.showPermissionDialog(this,
                    requestStorageHeading,
                    requestStorageMsg,
                    { view ->
                        PermissionHelper.openAllFilesAccessSettings(this,
                            rescanRequestCode
                        )
                    }, { view -> getCurrentDialog()?.dismiss() })
            } else
                navigateToDifferentScreen(
                    createScanDeviceIntent(),
                    animationLeftToRight = true
                )
        }
    }

    /**
     * Needs write-settings access. When it is missing, the dialog opens the write-settings page,
     * and no request code is passed from here. onActivityResult also calls this method again once
     * access is present.
     */
    private fun openBatterySaver() {
        if (PermissionHelper.canWriteSettings(this)) {
            navigateToDifferentScreen(
                createBatterySaverIntent(),
                animationLeftToRight = true
            )
            AdUtils.showInterstitialAd(this)
        } else {
            val requestStorageHeading = getString(R.string.settings_permission_heading)
            val requestStorageMsg = getString(R.string.settings_permission_msg)
            PermissionHelper.showPermissionDialog(this,
                requestStorageHeading,
                requestStorageMsg,
                { view -> PermissionHelper.openWriteSettings(this) },
                { view -> getCurrentDialog()?.dismiss() })
        }
    }

    /**
     * Needs usage-stats access. The dialog opens usage-access settings under sizeRequestCode, and
     * the sizeRequestCode branch of onActivityResult opens the cache cleaner once access is
     * granted.
     */
    private fun openCacheCleaner() {
        if (PermissionHelper.hasUsageStatsPermission(this)) {
            navigateToDifferentScreen(
                createCacheCleanerIntent(),
                animationLeftToRight = true
            )
            AdUtils.showInterstitialAd(this)
        } else {
            val requestStorageHeading = getString(R.string.app_usage)
            val requestStorageMsg = getString(R.string.app_usage_msg)
            PermissionHelper.showPermissionDialog(this,
                requestStorageHeading,
                requestStorageMsg,
                { view -> PermissionHelper.openUsageAccessSettings(this, sizeRequestCode) },
                { view -> getCurrentDialog()?.dismiss() })
        }
    }

    /**
     * Same key and 30-minute window as the typeApps branch of bindHeader. This method only reads
     * the timestamp; the save happens in bindHeader when a screen outside the window is shown.
     */
    private fun openCpuCooler() {
        val currentTime: Long = System.currentTimeMillis()
        val lastCoolDownTime: Long =
            AppPref.getInstance().sharedPreferences.getLong("coolDownTimer", 0L)
        val coolDownDuration: Long = 30 * 60 * 1000L

        // Within the cool-down window the result screen is shown again instead of the cooler
        if (currentTime - lastCoolDownTime < coolDownDuration) {
            // senderKey typeApps makes the reopened screen take the cpu cooler branch of
            // bindHeader, which, still inside the window, shows the "already cool" text. No
            // animationLeftToRight is passed here, unlike the branch that opens the cooler itself.
            val coolerIntent = Intent(this, TaskFinishedActivity::class.java)
            coolerIntent.putExtra(senderKey, typeApps)

            navigateToDifferentScreen(
                coolerIntent
            )
        } else {
            // Outside the window the cooler screen itself opens, flagged like the other tools and
            // followed by an interstitial.
            val coolerIntent = Intent(this, CpuCoolerActivity::class.java)
            coolerIntent.putExtra("fromResultScreen", true)

            navigateToDifferentScreen(coolerIntent, animationLeftToRight = true)
            AdUtils.showInterstitialAd(this)
        }
    }

    /**
     * Same shape as requestStorageForVirusScan, with settingsRequestCode for runtime permissions
     * below Android 11 and notifRequestCode for the all-files settings page from Android 11. Each
     * code has its own branch in the result handlers.
     */
    private fun requestStorageForDuplicates() {
        if (!isAndroid11OrAbove()) {
            if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                navigateToDifferentScreen(
                    createDuplicateIntent(),
                    animationLeftToRight = true
                )
                AdUtils.showInterstitialAd(this)
            } else {
                requestPermissions(
                    CleanerState.permissions.toTypedArray(),
                    settingsRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_permission_duplicate)
                PermissionHelper.showPermissionDialog(this,
                    requestStorageHeading,
                    requestStorageMsg,
                    { view ->
                        PermissionHelper.openAllFilesAccessSettings(this,
                            notifRequestCode
                        )
                    },
                    { view -> getCurrentDialog()?.dismiss() })
            } else
                navigateToDifferentScreen(
                    createDuplicateIntent(),
                    animationLeftToRight = true
                )
        }
    }

    /**
     * Same shape again: deleteRequestCode for runtime permissions below Android 11,
     * bigFilesAccessRequestCode for the all-files settings page from Android 11, and the big-files
     * dialog text.
     */
    private fun requestStorageForBigFiles() {
        if (!isAndroid11OrAbove()) {
            if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                navigateToDifferentScreen(
                    createBigFilesIntent(),
                    animationLeftToRight = true
                )
                AdUtils.showInterstitialAd(this)
            } else {
                requestPermissions(
                    CleanerState.permissions.toTypedArray(),
                    deleteRequestCode
                )
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_permission_big)
                PermissionHelper.showPermissionDialog(this,
                    requestStorageHeading,
                    requestStorageMsg,
                    { view ->
                        PermissionHelper.openAllFilesAccessSettings(this,
                            bigFilesAccessRequestCode
                        )
                    },
                    { view -> getCurrentDialog()?.dismiss() })
            } else
                navigateToDifferentScreen(
                    createBigFilesIntent(),
                    animationLeftToRight = true
                )
        }
    }

    /**
     * Shared exit used by back, the home card and the end icon, each followed by an interstitial.
     */
    private fun openMainActivity() {
        navigateToDifferentScreen(
            Intent(this, MainActivity::class.java),
            animationLeftToRight = true
        )
        AdUtils.showInterstitialAd(this)
    }

    /**
     * All nine views share this activity as listener. ll4 and ll8 are still wired on Android 11
     * and above, where they are hidden and onClick ignores them.
     */
    private fun setClickListeners() {
        findViewById<LinearLayout>(R.id.llHome).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll2).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll3).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll4).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll5).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll6).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll7).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll8).setOnClickListener(this)
    }

    /**
     * Must run after setupToolbar so the header replaces its defaults. It must also run once per
     * instance, because populateMenuItems appends. The list is filled before binding because both
     * bind methods read it by position.
     */
    private fun handleIntent(intent: Intent) {
        activityType = intent.getIntExtra(senderKey, 90)
        populateMenuItems(activityType)
        bindHeader(activityType)
        if (isAndroid11OrAbove()) {
            bindFilteredMenuItems()
        } else
            bindAllMenuItems()
    }

    /**
     * Order matters: toolbar defaults first, then ads, the version-specific hiding, the
     * intent-driven header and cards, and only then listeners, so no tap can reach onClick before
     * menuItems is filled.
     */
    fun init() {
        setupToolbar()
        loadAds()
        if (isAndroid11OrAbove()) {
            hideOptionalCards()
        }
        handleIntent(intent)
        setClickListeners()
    }

    /**
     * Card slots map to list positions exactly as the bind methods filled them: on Android 11 and
     * above ll5 reads index 2, below that ll4 does. Each index used must exist in menuItems. A
     * null view or an unlisted id matches nothing and does nothing.
     */
    override fun onClick(v: View?) {
        if (isAndroid11OrAbove()) {
            when (v?.id) {
                R.id.ivEnd -> openMainActivity()
                R.id.llHome -> openMainActivity()
                R.id.ll2 -> openTask(menuItems[0].activityId)
                R.id.ll3 -> openTask(menuItems[1].activityId)
                R.id.ll5 -> openTask(menuItems[2].activityId)
                R.id.ll6 -> openTask(menuItems[3].activityId)
                R.id.ll7 -> openTask(menuItems[4].activityId)
            }
        } else {
            when (v?.id) {
                R.id.ivEnd -> openMainActivity()
                R.id.llHome -> openMainActivity()
                R.id.ll2 -> openTask(menuItems[0].activityId)
                R.id.ll3 -> openTask(menuItems[1].activityId)
                R.id.ll4 -> openTask(menuItems[2].activityId)
                R.id.ll5 -> openTask(menuItems[3].activityId)
                R.id.ll6 -> openTask(menuItems[4].activityId)
                R.id.ll7 -> openTask(menuItems[5].activityId)
                R.id.ll8 -> openTask(menuItems[6].activityId)
            }
        }
    }

    /**
     * init looks up views by id, so it runs after super.onCreate; resetCounters comes last, after
     * bindHeader has already read the intent and written selectedCount.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
        resetCounters()
    }

    /**
     * For the four runtime-permission codes only grantResults[0] decides. An empty array, as when
     * the request is cancelled, counts as denied. A grant navigates to the tool without an
     * interstitial; a denial retries through requestPermissionWithDialog with the same code and
     * permission list.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == storagePermissionCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(
                    createJunkCleanerIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    storagePermissionCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == cleanRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(
                    createScanDeviceIntent(),

                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    cleanRequestCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == deleteRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(
                    createBigFilesIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    deleteRequestCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == settingsRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToDifferentScreen(
                    createDuplicateIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    settingsRequestCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == writeSettingsRequestCode) {
            // This branch ignores grantResults and asks the system whether this app can write
            // settings right now.
            if (PermissionHelper.canWriteSettings(this)) {
                navigateToDifferentScreen(
                    createBatterySaverIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.settings_permission_heading)
                val requestStorageMsg = getString(R.string.settings_permission_msg)
                PermissionHelper.showPermissionDialog(this,
                    requestStorageHeading,
                    requestStorageMsg,
                    { view -> PermissionHelper.openWriteSettings(this) },
                    { view -> getCurrentDialog()?.dismiss() })
            }
        }
    }

    /**
     * Result codes and data are ignored: each branch re-checks the real access state instead. For
     * runtime codes hasAllPermissions needs every permission in the list, which is stricter than
     * the first-result check in onRequestPermissionsResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == storagePermissionCode) {
            // Every handled request code clears isExternalScreenOpen before acting on the result.
            isExternalScreenOpen = false
            if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                navigateToDifferentScreen(
                    createJunkCleanerIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    storagePermissionCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == cleanRequestCode) {
            isExternalScreenOpen = false
            if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                navigateToDifferentScreen(
                    createScanDeviceIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    cleanRequestCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == settingsRequestCode) {
            isExternalScreenOpen = false
            if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                navigateToDifferentScreen(
                    createDuplicateIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    settingsRequestCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == deleteRequestCode) {
            isExternalScreenOpen = false
            if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                navigateToDifferentScreen(
                    createBigFilesIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.storage_permission_heading)
                val requestStorageMsg = getString(R.string.storage_access_permission)
                requestPermissionWithDialog(
                    deleteRequestCode,
                    requestStorageHeading,
                    requestStorageMsg,
                    CleanerState.permissions.toTypedArray(),
                    this
                )
            }
        } else if (requestCode == writeSettingsRequestCode) {
            isExternalScreenOpen = false
            if (PermissionHelper.canWriteSettings(this)) {
                // This goes through openBatterySaver, which checks access again and also shows an
                // interstitial, unlike the direct navigateToDifferentScreen calls in the other branches.
                openBatterySaver()
            } else {
                val requestStorageHeading = getString(R.string.settings_permission_heading)
                val requestStorageMsg = getString(R.string.settings_permission_msg)
                PermissionHelper.showPermissionDialog(this,
                    requestStorageHeading,
                    requestStorageMsg,
                    { view -> PermissionHelper.openWriteSettings(this) },
                    { view -> getCurrentDialog()?.dismiss() })
            }
        } else if (requestCode == sizeRequestCode) {
            isExternalScreenOpen = false
            // The dialog reopens usage-access settings under the same sizeRequestCode, so each
            // return from settings lands in this branch again until access is granted or the
            // dialog is dismissed.
            if (PermissionHelper.hasUsageStatsPermission(this)) {
                navigateToDifferentScreen(
                    createCacheCleanerIntent(),
                    animationLeftToRight = true
                )
            } else {
                val requestStorageHeading = getString(R.string.app_usage)
                val requestStorageMsg = getString(R.string.app_usage_msg)
                PermissionHelper.showPermissionDialog(this,
                    requestStorageHeading,
                    requestStorageMsg,
                    { view -> PermissionHelper.openUsageAccessSettings(this, sizeRequestCode) },
                    { view -> getCurrentDialog()?.dismiss() })
            }
        } else if (requestCode == notifRequestCode) {
            isExternalScreenOpen = false
            // Below Android 11 this code only clears the flag; the all-files settings page that
            // uses it is opened only from the Android 11 branch of requestStorageForDuplicates.
            if (isAndroid11OrAbove()) {
                if (Environment.isExternalStorageManager()) {
                    navigateToDifferentScreen(
                        createDuplicateIntent(),
                        animationLeftToRight = true
                    )
                } else {
                    val requestStorageHeading = getString(R.string.storage_permission_heading)
                    val requestStorageMsg = getString(R.string.storage_permission_duplicate)
                    PermissionHelper.showPermissionDialog(this,
                        requestStorageHeading,
                        requestStorageMsg,
                        { view ->
                            PermissionHelper.openAllFilesAccessSettings(this,
                                notifRequestCode
                            )
                        },
                        { view -> getCurrentDialog()?.dismiss() })

                }
            }
        } else if (requestCode == rescanRequestCode) {
            isExternalScreenOpen = false
            // Same as the duplicate branch, for the scan-device tool: the settings page is
            // reopened under rescanRequestCode until all-files access is held or the dialog is
            // dismissed.
            if (isAndroid11OrAbove()) {
                if (Environment.isExternalStorageManager()) {
                    navigateToDifferentScreen(
                        createScanDeviceIntent(),
                        animationLeftToRight = true
                    )
                } else {
                    val requestStorageHeading = getString(R.string.storage_permission_heading)
                    val requestStorageMsg = getString(R.string.storage_permission_virus)
                    PermissionHelper.showPermissionDialog(this,
                        requestStorageHeading,
                        requestStorageMsg,
                        { view ->
                            PermissionHelper.openAllFilesAccessSettings(this,
                                rescanRequestCode
                            )
                        },
                        { view -> getCurrentDialog()?.dismiss() })

                }
            }
        } else if (requestCode == bigFilesAccessRequestCode) {
            isExternalScreenOpen = false
            // Same loop for big files under bigFilesAccessRequestCode; on success it opens the
            // big-files screen without an interstitial, like the other result paths.
            if (isAndroid11OrAbove()) {
                if (Environment.isExternalStorageManager()) {
                    navigateToDifferentScreen(
                        createBigFilesIntent(),
                        animationLeftToRight = true
                    )
                } else {
                    val requestStorageHeading = getString(R.string.storage_permission_heading)
                    val requestStorageMsg = getString(R.string.storage_permission_big)
                    PermissionHelper.showPermissionDialog(this,
                        requestStorageHeading,
                        requestStorageMsg,
                        { view ->
                            PermissionHelper.openAllFilesAccessSettings(this,
                                bigFilesAccessRequestCode
                            )
                        },
                        { view -> getCurrentDialog()?.dismiss() })
                }
            }
        }
    }
}
