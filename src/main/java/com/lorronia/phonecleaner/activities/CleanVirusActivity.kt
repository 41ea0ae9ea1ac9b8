/*
 * Shows the results of a threat scan as two selectable lists, flagged installed apps and flagged
 * files, both held in the shared CleanerState, and removes them on request. onCreate calls init,
 * which fills the toolbar and header, chooses a two-list or single-list layout, wires listeners
 * and adapters, and runs a MotionLayout transition. Checking an app opens a dialog leading to the
 * system app-details screen; on return, apps that are no longer installed are dropped. Checking
 * files updates CleanerState.selectedCount, the progress bar and the select-all box; tapping the
 * progress view deletes files and opens TaskFinishedActivity. Pressing back clears both shared
 * lists.
 */
package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import com.lorronia.phonecleaner.R.id as ViewIds
import adapters.CacheAppsAdapter
import app.contract.ItemSelectionChangeListener
import app.contract.RefreshListener
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import app.util.PermissionHelper
import app.util.deleteSelectedFile
import app.util.getCurrentDialog
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.AppModel

class CleanVirusActivity : BaseActivity(), ResultCallback, View.OnClickListener,
    ItemSelectionChangeListener, RefreshListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Hands this activity to BaseActivity as the consent ResultCallback, so consent completion
     * arrives at onDone below.
     */
    override fun getConsentCallback(): ResultCallback = this

    override fun getLayoutResId(): Int = R.layout.activity_junk_cleaner

    /**
     * When consent finishes, the banner and interstitial ads are loaded again through showAds.
     */
    override fun onDone() { showAds() }
    /**
     * Changed only by the two toggle methods: expanding either list adds one, collapsing the cache
     * list subtracts one, and collapsing the junk list resets it to -1.
     */
    private var expandedCount = 0
    /**
     * Set to true by updateVisibility when either list is empty, and read by setupAdapters to
     * choose the single-list layout over the two separate lists.
     */
    private var singleListMode = false
    /**
     * Both adapters are lateinit and first assigned inside setupHeader. The select, deselect and
     * onActivityResult paths touch them, so those must not run before init.
     */
    private lateinit var appAdapter: CacheAppsAdapter
    private lateinit var fileAdapter: CacheAppsAdapter
    /**
     * Replaces the path text with the not-from-store message, curves the gradient and hides the
     * third and fourth rows, leaving only the app and file rows.
     */
    private fun setupNotFromStoreView() {
        val gradient = findViewById<com.lorronia.phonecleaner.customview.GradientView>(ViewIds.gradient)
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvFilePath).setText(getString(R.string.not_from_play_store_msg))
        gradient.setShouldCurve(true)
        findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).setPadding(0, 20, 0, 0)
        findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon3).setVisibility(View.GONE)
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText3).setVisibility(View.GONE)
        findViewById<com.airbnb.lottie.LottieAnimationView>(ViewIds.lav3).setVisibility(View.GONE)
        findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon4).setVisibility(View.GONE)
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText4).setVisibility(View.GONE)
        findViewById<com.airbnb.lottie.LottieAnimationView>(ViewIds.lav4).setVisibility(View.GONE)
    }

    /**
     * The toolbar's top padding equals the status-bar height, so its content sits below the status
     * bar while immersive mode is applied.
     */
    private fun setupToolbar() {
        findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivEnd).setVisibility(View.VISIBLE)
        findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivEnd).setImageResource(R.drawable.ic_backarrow)
        findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvToolbarTitle).setText(getString(R.string.scan_device))
    }

    private fun setupHeader() {
        // The threat count comes from the launching intent and shows as 0 when the extra is
        // absent.
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvSize).setText(intent.getIntExtra(CleanerState.threatCountKey, 0).toString())
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvSizeFound).setText(getString(R.string.threat_found))
        findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).setMax(100)
        findViewById<com.airbnb.lottie.LottieAnimationView>(ViewIds.lavJunk).setVisibility(View.GONE)
        findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete1).setVisibility(View.GONE)
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText1).setText(getString(R.string.virus_apps))
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText2).setText(getString(R.string.virus_files))

        // The bar starts full, with max 100 and progress 100, and is labelled as the clean action
        // before any selection is made.
        findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).setProgress(100)
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvProgressText).setText(getString(R.string.clean))
        // This first setupAdapters call runs before updateVisibility, so singleListMode is still
        // false here; init calls setupAdapters again once the mode is known.
        setupAdapters()
    }

    private fun setupListeners() {
        findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivEnd).setOnClickListener(this)
        findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon1).setOnClickListener(this)
        findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon2).setOnClickListener(this)
        // The app select-all box only flips every app's isSelected flag and does not change
        // CleanerState.selectedCount, unlike the file select-all handled by onCheckedChanged.
        findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete1).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                selectAllApps()
            } else {
                deselectAllApps()
            }
        }
        findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setOnCheckedChangeListener(this)
        findViewById<android.widget.RelativeLayout>(ViewIds.rlProgressView).setOnClickListener(this)
    }
    /**
     * Builds fresh adapters each time it is called: the app adapter receives only installedApps
     * and the file adapter only largeFiles, and both report row changes back to this activity.
     */
    private fun setupAdapters() {
        appAdapter = CacheAppsAdapter(true, CleanerState.installedApps, null, this)
        fileAdapter = CacheAppsAdapter(false, null, CleanerState.largeFiles, this)
        if (!singleListMode) {
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).setAdapter(appAdapter)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).setAdapter(fileAdapter)
        } else {
            findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText1).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText2).setVisibility(View.GONE)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).setVisibility(View.GONE)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete1).setVisibility(View.GONE)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvSingleList).setVisibility(View.VISIBLE)
            findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setVisibility(View.GONE)
            // Both checks may run in turn. If both lists have entries, the app adapter set second
            // replaces the file adapter. Example: 0 apps and 3 files shows the files under the
            // virus-files heading; if both lists are empty, no adapter is attached.
            if (CleanerState.largeFiles.isNotEmpty()) {
                findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvSingleList).setAdapter(fileAdapter)
                findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvSingleListHead).setText(getString(R.string.virus_files))
            }
            if (CleanerState.installedApps.isNotEmpty()) {
                findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvSingleList).setAdapter(appAdapter)
                findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvSingleListHead).setText(getString(R.string.virus_apps))
            }
        }
        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvFilePath).setSelected(true)
    }

    /**
     * Starts by hiding the animations and the app select-all box and showing the file select-all
     * box, then hides the parts for whichever list is empty.
     */
    private fun updateVisibility() {
        findViewById<com.airbnb.lottie.LottieAnimationView>(ViewIds.lav1).setVisibility(View.GONE)
        findViewById<com.airbnb.lottie.LottieAnimationView>(ViewIds.lav2).setVisibility(View.GONE)
        findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete1).setVisibility(View.GONE)
        findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setVisibility(View.VISIBLE)
        if (CleanerState.installedApps.isEmpty()) {
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon1).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete1).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText1).setVisibility(View.GONE)
            findViewById<com.airbnb.lottie.LottieAnimationView>(ViewIds.lav1).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon2).setVisibility(View.GONE)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).setVisibility(View.VISIBLE)
        }

        if (CleanerState.largeFiles.isEmpty()) {
            findViewById<com.airbnb.lottie.LottieAnimationView>(ViewIds.lav2).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon1).setVisibility(View.INVISIBLE)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).setVisibility(View.VISIBLE)
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon2).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvText2).setVisibility(View.GONE)
            findViewById<android.widget.RelativeLayout>(ViewIds.rlProgressView).setVisibility(View.GONE)
        }
        // If either list is empty, the screen switches to the single list and hides the
        // two-section ScrollView. The heading set here may be replaced by setupAdapters, for
        // example with the files heading when only files remain.
        if (CleanerState.installedApps.isEmpty() || CleanerState.largeFiles.isEmpty()) {
            findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvSingleListHead).setVisibility(View.VISIBLE)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvSingleList).setVisibility(View.VISIBLE)
            singleListMode = true
            findViewById<android.widget.ScrollView>(ViewIds.sv1).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.tvSingleListHead).setText(getString(R.string.virus_apps))
        }
    }

    /**
     * Marks every file selected and rebinds all rows; the caller, onCheckedChanged, sets
     * selectedCount to match.
     */
    private fun selectAllFiles() {
        for (item in CleanerState.largeFiles) item.isSelected = true
        fileAdapter.notifyDataSetChanged()
    }

    /**
     * Marks every flagged app selected on the shared models and rebinds the app list.
     */
    private fun selectAllApps() {
        for (item in CleanerState.installedApps) item.isSelected = true
        appAdapter.notifyDataSetChanged()
    }

    /**
     * Clears every file's selection; the caller resets selectedCount to 0.
     */
    private fun deselectAllFiles() {
        for (item in CleanerState.largeFiles) item.isSelected = false
        fileAdapter.notifyDataSetChanged()
    }

    /**
     * Clears every app's selection on the shared models and rebinds the app list.
     */
    private fun deselectAllApps() {
        for (item in CleanerState.installedApps) item.isSelected = false
        appAdapter.notifyDataSetChanged()
    }

    /**
     * Works as an accordion with toggleCacheFiles. Opening the junk list closes the cache list,
     * resets its arrow and scrolls back to the top; a 180-degree arrow marks the expanded list.
     */
    private fun toggleJunkFiles() {
        if (findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).visibility == View.GONE) {
            expandedCount++
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon2).setRotation(180f)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).setVisibility(View.VISIBLE)
            if (findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).visibility == View.VISIBLE) {
                findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).setVisibility(View.GONE)
                findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon1).setRotation(0f)
                findViewById<android.widget.ScrollView>(ViewIds.sv1).smoothScrollTo(0, 0)
            }
        } else {
            expandedCount = -1
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon2).setRotation(0f)
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).setVisibility(View.GONE)
        }
    }
    /**
     * The mirror of toggleJunkFiles: opening the cache list collapses the junk list and resets its
     * arrow, and the counter is decremented on collapse rather than reset.
     */
    private fun toggleCacheFiles() {
        if (findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).visibility == View.GONE) {
            expandedCount++
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).setVisibility(View.VISIBLE)
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon1).setRotation(180f)
            if (findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).visibility == View.VISIBLE) {
                findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvJunkFiles).setVisibility(View.GONE)
                findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon2).setRotation(0f)
            }
        } else {
            expandedCount--
            findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.rvCacheFiles).setVisibility(View.GONE)
            findViewById<androidx.appcompat.widget.AppCompatImageView>(ViewIds.ivIcon1).setRotation(0f)
        }
    }

    /**
     * Order matters: every file entry is passed to deleteSelectedFile before both lists are
     * cleared. selectedCount is not cleared, so the count sent to TaskFinishedActivity is the
     * number of selected files.
     */
    private fun finishCleaning() {
        for (item in CleanerState.largeFiles) deleteSelectedFile(item)
        CleanerState.largeFiles.clear()
        CleanerState.installedApps.clear()
        val intent = Intent(this, TaskFinishedActivity::class.java)
        intent.putExtra(CleanerState.senderKey, CleanerState.typeVideo)
        intent.putExtra(CleanerState.threatCountKey, CleanerState.selectedCount)
        navigateToDifferentScreen(intent, animationLeftToRight = true)
    }

    /**
     * When isChecked is true, index is read as a position in installedApps and only a dialog is
     * shown; the app is handled in the system settings screen opened from it. Otherwise index is
     * read as a position in largeFiles.
     */
    override fun onItemSelectionChanged(index: Int, cbDeleteSelection: androidx.appcompat.widget.AppCompatCheckBox, isChecked: Boolean) {
        if (isChecked) {
            PermissionHelper.showPermissionDialog(this, getString(R.string.malicious_item), getString(R.string.open_setting_for_uninstall), { openAppDetails(CleanerState.installedApps[index].pckgName) }, { getCurrentDialog()?.dismiss() }, true)
        } else {
            // The file's flag is toggled and copied to the row checkbox, so the new state comes
            // from the model, not from the isChecked argument.
            CleanerState.largeFiles[index].isSelected = !CleanerState.largeFiles[index].isSelected
            cbDeleteSelection.isChecked = CleanerState.largeFiles[index].isSelected
            if (CleanerState.largeFiles[index].isSelected) {
                CleanerState.selectedCount++
            } else {
                CleanerState.selectedCount--
            }
            // The progress bar only shows two states: empty when no file is selected, full when at
            // least one is.
            if (CleanerState.selectedCount == 0) {
                findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).setProgress(0)
            } else {
                findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).setProgress(findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).max)
            }
            // Keeps the select-all box in step with the count. Example: 3 files with 2 selected;
            // tapping the third makes selectedCount 3, which equals the size, so the box is
            // checked.
            if (CleanerState.selectedCount != CleanerState.largeFiles.size) {
                // The listener is detached while the box is set, so onCheckedChanged cannot fire
                // and select or deselect every file; it is attached again straight after.
                findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setOnCheckedChangeListener(null)
                findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setChecked(false)
                findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setOnCheckedChangeListener(this)
            } else {
                findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setOnCheckedChangeListener(null)
                findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setChecked(true)
                findViewById<androidx.appcompat.widget.AppCompatCheckBox>(ViewIds.cbComplete2).setOnCheckedChangeListener(this)
            }
        }
    }

    /**
     * Switches the outer MotionLayout to the transition with id second and plays it to its end
     * over 200 ms.
     */
    private fun startMotionTransition() {
        findViewById<androidx.constraintlayout.motion.widget.MotionLayout>(ViewIds.mlOuter).setTransition(R.id.second)
        findViewById<androidx.constraintlayout.motion.widget.MotionLayout>(ViewIds.mlOuter).setTransitionDuration(200)
        findViewById<androidx.constraintlayout.motion.widget.MotionLayout>(ViewIds.mlOuter).transitionToEnd()
    }

    /**
     * Opens the system app-details page for the package. Request code 1111 is the one
     * onActivityResult checks for.
     */
    private fun openAppDetails(packageName: String) {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", packageName, null)
        }
        startActivityForResult(intent, 1111)
    }

    /**
     * The RefreshListener callback goes straight to finishCleaning, deleting files and leaving
     * this screen.
     */
    override fun refresh() {
        finishCleaning()
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so a normal
     * return means the package is present.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Order matters: setupHeader builds the adapters once, updateVisibility may switch on
     * singleListMode, and the later setupAdapters call rebuilds the adapters for the chosen
     * layout.
     */
    fun init() {
        setupNotFromStoreView()
        applyImmersiveMode()
        showAds()
        setupToolbar()
        setupHeader()
        updateVisibility()
        setupListeners()
        setupAdapters()
        startMotionTransition()
    }

    /**
     * Loads a banner into the rlAds container and prepares an interstitial, which onBackPressed
     * later shows.
     */
    private fun showAds() {
        AdUtils.loadBannerAd(this, findViewById(ViewIds.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clears the inherited isExternalScreenOpen flag whenever any launched screen returns.
        isExternalScreenOpen = false
        if (requestCode == 1111) {
            // Keep only the apps that are still installed after returning from the app settings screen
            val updatedList = ArrayList<AppModel>()
            for (item in CleanerState.installedApps) {
                if (isPackageInstalled(item.pckgName, packageManager)) {
                    updatedList.add(item)
                }
            }
            // The shared list is refilled in place rather than replaced, so the adapter keeps
            // pointing at the same list object before it is told to rebind.
            CleanerState.installedApps.clear()
            CleanerState.installedApps.addAll(updatedList)
            appAdapter.notifyDataSetChanged()
            // If nothing is left, cleaning finishes on its own. Example: the only flagged app was
            // uninstalled and no files were flagged, so finishCleaning runs with the current
            // selectedCount.
            if (CleanerState.installedApps.isEmpty() && CleanerState.largeFiles.isEmpty()) {
                finishCleaning()
            }
        }
    }

    /**
     * Clears both shared lists so nothing from this scan carries over, and shows the interstitial
     * before the normal back handling closes the screen.
     */
    override fun onBackPressed() {
        CleanerState.largeFiles.clear()
        CleanerState.installedApps.clear()
        AdUtils.showInterstitialAd(this)
        super.onBackPressed()
    }

    /**
     * Handles only the file select-all box, cbComplete2. selectedCount is set to the whole
     * file-list size or to 0, so the counter always counts files, never apps.
     */
    override fun onCheckedChanged(buttonView: android.widget.CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            selectAllFiles()
            CleanerState.selectedCount = CleanerState.largeFiles.size
            findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).setProgress(findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).max)
        } else {
            deselectAllFiles()
            findViewById<android.widget.ProgressBar>(ViewIds.lpProgress).setProgress(0)
            CleanerState.selectedCount = 0
        }
    }

    /**
     * The back arrow reuses onBackPressed, so list clearing and the interstitial also apply. The
     * progress view only starts cleaning when at least one file is selected.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.ivIcon1 -> toggleCacheFiles()
            R.id.ivIcon2 -> toggleJunkFiles()
            R.id.rlProgressView -> if (CleanerState.selectedCount > 0) finishCleaning()
        }
    }

    /**
     * init runs after super.onCreate, so all the findViewById calls it triggers depend on the
     * layout being in place by then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
