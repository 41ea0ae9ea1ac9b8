/*
 * Scans external storage on an IO coroutine and sorts what it finds into four lists: cache
 * directories, residual junk files, APK files, and top-level folders holding no file bytes. While
 * the walk runs, the UI is updated through runOnUiThread. When it ends, showResults builds the
 * adapters on Main and shows each category with a select-all checkbox. Rows are toggled through
 * onItemSelectionChanged (cache and residual) or onItemToggled (APK and empty folders), which keep
 * the selected size and count fields in step with each JunkModel's isSelected. A tap on
 * rlProgressView hands the combined selected size and all four lists to ProcessingActivity through
 * CleanerState. If the scan finds nothing, the MotionLayout listener moves on to
 * TaskFinishedActivity after a short delay.
 */
package com.lorronia.phonecleaner.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import adapters.CacheJunkAdapter
import adapters.JunkAdapter
import app.contract.ItemSelectionChangeListener
import app.contract.ItemToggleListener
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import app.util.PermissionHelper
import app.util.calculatePercent
import app.util.getCurrentDialog
import app.util.dismissIfShowing
import app.util.showQuitPermissionDialog
import app.util.summarizePath
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.JunkModel
import kotlinx.android.synthetic.main.activity_junk_cleaner.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import java.io.File

/**
 * Every click target on this screen is routed to onClick by view id. Row checkbox taps from the
 * adapters come back through the two item listener callbacks, and onDone is the ResultCallback
 * hook.
 */
class JunkCleanerActivity : BaseActivity(), ResultCallback, View.OnClickListener,
    ItemSelectionChangeListener, ItemToggleListener {

    override fun getLayoutResId(): Int? = R.layout.activity_junk_cleaner

    /**
     * These lists are filled only by scanDirectory, on the IO dispatcher. showResults then wraps
     * them in adapters, and startProcessing passes them on whole, each with its own isSelected
     * flag.
     */
    private lateinit var residualJunkFiles: ArrayList<JunkModel>
    private lateinit var cacheFiles: ArrayList<JunkModel>
    private lateinit var apkFiles: ArrayList<JunkModel>
    private lateinit var emptyFolders: ArrayList<JunkModel>
    /**
     * Read when the activity object is constructed, before onCreate. startScan and
     * updateScanProgress dereference it with !!, so a null value throws at those points.
     */
    private var storageRootFiles: Array<File>? = externalFiles
    /**
     * Byte totals for each category, which only grow during the scan. They form the "total" half
     * of each size label and decide whether the no-junk path is taken.
     */
    private var residualJunkSize = 0L
    private var cacheSize = 0L
    private var apkSize = 0L
    private var emptyFolderSize = 0L
    /**
     * Counts the walked entries that equal one of storageRootFiles. It drives lpProgress during
     * the scan, and after the scan it is reused as the bar value whenever anything is selected.
     */
    private var scannedCount = 0
    /**
     * showResults sets the cache, residual and empty-folder values to their full totals. The APK
     * value stays 0 because APK rows are created unselected.
     */
    private var selectedResidualJunkSize = 0L
    private var selectedCacheSize = 0L
    private var selectedApkSize = 0L
    private var selectedEmptyFolderSize = 0L
    /**
     * Compared with the list sizes to tick each cbComplete box. When all four are zero, lpProgress
     * is set to 0, and rlProgressView then ignores taps.
     */
    private var selectedResidualJunkCount = 0
    private var selectedCacheCount = 0
    private var selectedApkCount = 0
    private var selectedEmptyFolderCount = 0
    /**
     * Stays true until the walk finishes. While it is true, section headers ignore clicks,
     * rlProgressView does nothing, and back opens the quit dialog instead of leaving.
     */
    private var scanning = true
    private var openSection = 0
    /**
     * Set once the no-junk navigation has been posted, so another completion at R.id.last cannot
     * post it a second time.
     */
    var transitionPending = false
    /**
     * Comes from the intent extra. When it is true, leaving after the scan skips the interstitial
     * ad.
     */
    private var fromResultScreen = false
    /**
     * The main-looper handler and the delayed no-junk runnable are both kept so that onBackPressed
     * can cancel a navigation that is still pending.
     */
    private var mainHandler: Handler? = null
    private var clearRunnable: Runnable? = null
    /**
     * Assigned only in showResults. The select-all and deselect-all helpers call
     * notifyDataSetChanged on them, so those helpers must not run before the scan has ended.
     */
    private lateinit var cacheAdapter: JunkAdapter
    private lateinit var junkFileAdapter: JunkAdapter
    private lateinit var apkAdapter: CacheJunkAdapter
    private lateinit var emptyFolderAdapter: CacheJunkAdapter
    /**
     * Assigned in startScan. It is cancelled from the quit dialog and from onBackPressed, which
     * stops scanDirectory at its next ensureActive check.
     */
    private lateinit var scanJob: Job

    /**
     * The order matters: the lists must exist before startScan, because its coroutine starts
     * adding to them right away, and the listeners and handler are ready before any scan result
     * can arrive.
     */
    fun init() {
        initGradientAndHandler()
        readIntentExtras()
        setUpAds()
        initLists()
        setUpToolbar()
        setUpClickListeners()
        startScan()
    }

    /**
     * With no extras the block is skipped, and getBoolean returns false for a missing key, so in
     * both cases the interstitial is still shown on exit.
     */
    private fun readIntentExtras() {
        intent.extras?.let {
            fromResultScreen = it.getBoolean("fromResultScreen")
        }
    }

    /**
     * Also called from onDone, so both ads are requested again each time that callback fires.
     */
    private fun setUpAds() {
        AdUtils.loadBannerAd(this, rlAds)
        AdUtils.loadInterstitialAd(this@JunkCleanerActivity)
    }

    private fun initLists() {
        residualJunkFiles = ArrayList()
        cacheFiles = ArrayList()
        apkFiles = ArrayList()
        emptyFolders = ArrayList()
    }

    private fun initGradientAndHandler() {
        gradient.setShouldCurve(true)
        // Bound to the main looper, so the delayed no-junk runnable runs on the UI thread.
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Collapses every section and resets all arrow icons, then scrolls sv1 back to the top, so the
     * toggles can show at most one list at a time.
     */
    private fun hideAllLists() {
        rvCacheFiles.visibility = View.GONE
        rvJunkFiles.visibility = View.GONE
        rvApkFiles.visibility = View.GONE
        rvEmptyFolder.visibility = View.GONE
        ivIcon1.rotation = 0f
        ivIcon2.rotation = 0f
        ivIcon3.rotation = 0f
        ivIcon4.rotation = 0f
        sv1.smoothScrollTo(0, 0)
    }

    /**
     * The extra carries the sum of the four selected sizes; for example, 3 MB of cache plus 1 MB
     * of residual junk sends 4 MB. The lists themselves go through CleanerState statics rather
     * than the intent, with empty folders stored in CleanerState.junkFiles.
     */
    private fun startProcessing() {
        val intent = Intent(this, ProcessingActivity::class.java)
        intent.putExtra(
            CleanerState.sizeSortKey,
            selectedResidualJunkSize + selectedCacheSize + selectedApkSize + selectedEmptyFolderSize
        )
        intent.putExtra(CleanerState.senderKey, CleanerState.scanProgress)
        CleanerState.cacheJunk = cacheFiles
        CleanerState.residualJunk = residualJunkFiles
        CleanerState.apkJunk = apkFiles
        CleanerState.junkFiles = emptyFolders
        navigateToDifferentScreen(intent, animationLeftToRight = true)
    }

    /**
     * Called from showResults when the matching list is empty, so the whole header row for that
     * category disappears.
     */
    private fun hideCacheSection() {
        ivIcon1.visibility = View.GONE
        lav1.visibility = View.GONE
        tvCacheSize.visibility = View.GONE
        tvText1.visibility = View.GONE
        cbComplete1.visibility = View.GONE
    }

    private fun hideResidualJunkSection() {
        ivIcon2.visibility = View.GONE
        tvText2.visibility = View.GONE
        lav2.visibility = View.GONE
        tvJunkSize.visibility = View.GONE
        cbComplete2.visibility = View.GONE
    }

    private fun hideApkSection() {
        ivIcon3.visibility = View.GONE
        lav3.visibility = View.GONE
        tvApkSize.visibility = View.GONE
        tvText3.visibility = View.GONE
        cbComplete3.visibility = View.GONE
    }

    /**
     * The empty-folder section has no size label, so only four views are hidden here.
     */
    private fun hideEmptyFolderSection() {
        ivIcon4.visibility = View.GONE
        lav4.visibility = View.GONE
        tvText4.visibility = View.GONE
        cbComplete4.visibility = View.GONE
    }

    /**
     * Sets the selected size to the full total instead of adding up the rows. The onClick caller
     * sets selectedCacheCount after this returns.
     */
    private fun selectAllCache() {
        for (i in cacheFiles) {
            i.isSelected = true
        }
        selectedCacheSize = cacheSize
        updateCacheSizeText()
        cacheAdapter.notifyDataSetChanged()
    }

    private fun deselectAllCache() {
        for (i in cacheFiles) {
            i.isSelected = false
        }
        selectedCacheSize = 0
        updateCacheSizeText()
        cacheAdapter.notifyDataSetChanged()
    }

    /**
     * Works like selectAllCache, but for residual junk rows and their label.
     */
    private fun selectAllResidualJunk() {
        for (i in residualJunkFiles) {
            i.isSelected = true
        }
        selectedResidualJunkSize = residualJunkSize
        updateJunkSizeText()
        junkFileAdapter.notifyDataSetChanged()
    }

    private fun deselectAllResidualJunk() {
        for (i in residualJunkFiles) {
            i.isSelected = false
        }
        selectedResidualJunkSize = 0
        updateJunkSizeText()
        junkFileAdapter.notifyDataSetChanged()
    }

    /**
     * Works like selectAllCache, but for APK rows; the APK total becomes the selection.
     */
    private fun selectAllApk() {
        for (i in apkFiles) {
            i.isSelected = true
        }
        selectedApkSize = apkSize
        updateApkSizeText()
        apkAdapter.notifyDataSetChanged()
    }

    private fun deselectAllApk() {
        for (i in apkFiles) {
            i.isSelected = false
        }
        selectedApkSize = 0
        updateApkSizeText()
        apkAdapter.notifyDataSetChanged()
    }

    /**
     * No size label exists for empty folders, so only the selected size and the adapter are
     * refreshed here.
     */
    private fun selectAllEmptyFolders() {
        for (i in emptyFolders) {
            i.isSelected = true
        }
        selectedEmptyFolderSize = emptyFolderSize
        emptyFolderAdapter.notifyDataSetChanged()
    }

    private fun deselectAllEmptyFolders() {
        for (i in emptyFolders) {
            i.isSelected = false
        }
        selectedEmptyFolderSize = 0
        emptyFolderAdapter.notifyDataSetChanged()
    }

    /**
     * One listener (this) serves the headers, checkboxes, back arrow and start button. The
     * MotionLayout listener below handles the end of the scanning animation.
     */
    private fun setUpClickListeners() {
        ivIcon1.setOnClickListener(this)
        ivIcon2.setOnClickListener(this)
        ivIcon3.setOnClickListener(this)
        ivIcon4.setOnClickListener(this)
        tvText1.setOnClickListener(this)
        tvText2.setOnClickListener(this)
        tvText3.setOnClickListener(this)
        tvText4.setOnClickListener(this)
        cbComplete1.setOnClickListener(this)
        cbComplete2.setOnClickListener(this)
        cbComplete3.setOnClickListener(this)
        cbComplete4.setOnClickListener(this)
        ivEnd.setOnClickListener(this)
        rlProgressView.setOnClickListener(this)
        mlOuter.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionStarted(p0: MotionLayout?, p1: Int, p2: Int) {

            }

            override fun onTransitionChange(p0: MotionLayout?, p1: Int, p2: Int, p3: Float) {

            }

            // Each completed transition is pushed on again: toward the end if it landed on
            // R.id.end, otherwise toward the start.
            override fun onTransitionCompleted(p0: MotionLayout?, currentId: Int) {
                if (R.id.end == currentId) {
                    mlOuter.transitionToEnd()
                } else {
                    mlOuter.transitionToStart()
                }
                // At R.id.last the scanning animation and path text are faded out. The no-junk
                // check below uses the found totals, not the selections; for example, 0+0+0+0
                // bytes found means nothing to clean.
                if (R.id.last == currentId) {
                    lavJunk.alpha = 0f
                    tvFilePath.alpha = 0f
                    if (residualJunkSize + cacheSize + apkSize + emptyFolderSize == 0L) {
                        if (!transitionPending) {
                            clearRunnable = object : Runnable {
                                override fun run() {
                                    val intent = Intent(this@JunkCleanerActivity, TaskFinishedActivity::class.java)
                                    intent.putExtra(CleanerState.senderKey, CleanerState.scanProgress)
                                    navigateToDifferentScreen(intent, animationLeftToRight = true)
                                }
                            }
                            // Posted through mainHandler with a 1000 ms delay so that
                            // onBackPressed can still remove it before it runs.
                            mainHandler?.postDelayed(clearRunnable!!, 1000)
                            transitionPending = true
                        }
                    }
                }
            }

            override fun onTransitionTrigger(p0: MotionLayout?, p1: Int, p2: Boolean, p3: Float) {

            }
        })
    }

    /**
     * Opening a list first collapses all the others through hideAllLists, so the sections behave
     * like an accordion. Closing hides only this list.
     */
    private fun toggleCacheList() {
        if (rvCacheFiles.visibility == View.GONE) {
            hideAllLists()
            rvCacheFiles.visibility = View.VISIBLE
            openSection += 1
            ivIcon1.rotation = 180f
        } else {
            openSection -= 1
            rvCacheFiles.visibility = View.GONE
            ivIcon1.rotation = 0f
        }
    }

    /**
     * The same accordion behaviour as toggleCacheList, applied to the residual junk list.
     */
    private fun toggleResidualJunkList() {
        if (rvJunkFiles.visibility == View.GONE) {
            hideAllLists()
            rvJunkFiles.visibility = View.VISIBLE
            openSection += 1
            ivIcon2.rotation = 180f
        } else {
            openSection = -1
            ivIcon2.rotation = 0f
            rvJunkFiles.visibility = View.GONE
        }
    }

    /**
     * The same accordion behaviour, applied to the APK list.
     */
    private fun toggleApkList() {
        if (rvApkFiles.visibility == View.GONE) {
            hideAllLists()
            rvApkFiles.visibility = View.VISIBLE
            openSection += 1
            ivIcon3.rotation = 180f
        } else {
            openSection = -1
            ivIcon3.rotation = 0f
            rvApkFiles.visibility = View.GONE
        }
    }

    /**
     * The same accordion behaviour, applied to the empty-folder list.
     */
    private fun toggleEmptyFolderList() {
        if (rvEmptyFolder.visibility == View.GONE) {
            hideAllLists()
            rvEmptyFolder.visibility = View.VISIBLE
            openSection += 1
            ivIcon4.rotation = 180f
        } else {
            openSection = -1
            ivIcon4.rotation = 0f
            rvEmptyFolder.visibility = View.GONE
        }
    }

    /**
     * When the user confirms, this cancels the scan, dismisses the dialog, finishes the activity,
     * and then shows an interstitial.
     */
    private fun showQuitDialog() {
        showQuitPermissionDialog(getString(R.string.junk_cleaner), getString(R.string.operation_quit_dialog_message)) {
            scanJob.cancel()
            getCurrentDialog()?.dismiss()
            finish()
            AdUtils.showInterstitialAd(this@JunkCleanerActivity)
        }
    }

    /**
     * Runs on Main once the walk is done. It swaps the scanning animations for checkboxes, fills
     * the bar, and hides categories that have no rows. It then pre-selects and builds the adapters
     * for the four lists.
     */
    @SuppressLint("SetTextI18n")
    private fun showResults() {
        lav1.visibility = View.GONE
        lav2.visibility = View.GONE
        lav3.visibility = View.GONE
        lav4.visibility = View.GONE
        cbComplete1.visibility = View.VISIBLE
        cbComplete2.visibility = View.VISIBLE
        cbComplete3.visibility = View.VISIBLE
        cbComplete4.visibility = View.VISIBLE
        lpProgress.progress = 100
        tvCacheSize.visibility = View.VISIBLE
        tvJunkSize.visibility = View.VISIBLE
        tvApkSize.visibility = View.VISIBLE
        if (residualJunkFiles.isEmpty()) {
            hideResidualJunkSection()
        }
        if (cacheFiles.isEmpty()) {
            hideCacheSection()
        }
        if (apkFiles.isEmpty()) {
            hideApkSection()
        }
        if (emptyFolders.isEmpty()) {
            hideEmptyFolderSection()
        }
        // These categories start fully selected, which matches the true fourth JunkModel argument
        // their rows were created with.
        selectedResidualJunkSize = residualJunkSize
        selectedCacheSize = cacheSize
        selectedEmptyFolderSize = emptyFolderSize
        // Each label shows the selected amount next to the total, for example 2 MB against 5 MB,
        // formatted through the phone_info string.
        tvJunkSize.text = getString(R.string.phone_info, formatBytes(selectedResidualJunkSize), formatBytes(residualJunkSize))
        tvCacheSize.text = getString(R.string.phone_info, formatBytes(selectedCacheSize), formatBytes(cacheSize))
        tvApkSize.text = getString(R.string.phone_info, formatBytes(selectedApkSize), formatBytes(apkSize))
        dismissIfShowing()
        // The first button text adds up only the pre-selected categories. APK bytes are left out
        // because none of them start selected.
        tvProgressText.text = getString(R.string.junkClean, "(${formatBytes(cacheSize + residualJunkSize + emptyFolderSize)})")
        selectedCacheCount = cacheFiles.size
        selectedResidualJunkCount = residualJunkFiles.size
        selectedEmptyFolderCount = emptyFolders.size
        // The lists have stopped changing by this point, so the adapters are built only now.
        cacheAdapter = JunkAdapter(cacheFiles, true, this)
        junkFileAdapter = JunkAdapter(residualJunkFiles, false, this)
        apkAdapter = CacheJunkAdapter(apkFiles, true, this)
        emptyFolderAdapter = CacheJunkAdapter(emptyFolders, false, this)
        rvJunkFiles.adapter = junkFileAdapter
        rvCacheFiles.adapter = cacheAdapter
        rvApkFiles.adapter = apkAdapter
        rvEmptyFolder.adapter = emptyFolderAdapter
        // Posted: a scan that ends before the screen is attached would make MotionLayout jump to
        // R.id.last without telling its listener, and "no junk" would never open.
        mlOuter.post { mlOuter.setTransition(R.id.second); mlOuter.transitionToStart() }
        mlJunkInfo.transitionToStart()
    }

    /**
     * Splits the formatBytes output at its spaces into a number and a unit. For an output such as
     * "12.5 MB", tvSize shows 12.5 and the found text uses MB. If there is no space, the unit
     * falls back to bytes_sign.
     */
    private fun updateTotalSizeText() {
        val outPut = formatBytes(residualJunkSize + cacheSize + apkSize + emptyFolderSize)
        val items = outPut.split(" ")
        tvSize.text = items[0]
        if (items.size > 1) {
            tvSizeFound.text = getString(R.string.junkFound, items[1])
        } else {
            tvSizeFound.text = getString(R.string.junkFound, getString(R.string.bytes_sign))
        }
    }

    /**
     * Each of these label updaters rewrites its section as selected versus total.
     */
    @SuppressLint("SetTextI18n")
    private fun updateJunkSizeText() {
        tvJunkSize.text = getString(R.string.phone_info, formatBytes(selectedResidualJunkSize), formatBytes(residualJunkSize))
    }

    @SuppressLint("SetTextI18n")
    private fun updateCacheSizeText() {
        tvCacheSize.text = getString(R.string.phone_info, formatBytes(selectedCacheSize), formatBytes(cacheSize))
    }

    @SuppressLint("SetTextI18n")
    private fun updateApkSizeText() {
        tvApkSize.text = getString(R.string.phone_info, formatBytes(selectedApkSize), formatBytes(apkSize))
    }

    /**
     * The button text counts all four selected sizes, APKs included, unlike the first text set in
     * showResults.
     */
    private fun updateProgressText() {
        val combinedSelectedSize = selectedResidualJunkSize + selectedCacheSize + selectedApkSize + selectedEmptyFolderSize
        tvProgressText.text = getString(R.string.junkClean, "(${formatBytes(combinedSelectedSize)})")
    }

    /**
     * The top padding equals the status bar height so the toolbar clears it in immersive mode.
     * ivEnd serves as the back arrow and routes to onBackPressed.
     */
    private fun setUpToolbar() {
        applyImmersiveMode()
        tbMain.setPadding(0, getStatusBarHeight(this), 0, 0)
        ivEnd.visibility = View.VISIBLE
        ivEnd.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_backarrow))
        tvToolbarTitle.text = getString(R.string.junk_cleaner)
    }

    /**
     * The bar maximum is the number of storage roots, not the number of files, so progress
     * advances only as each root is reached. The walk starts from the external storage directory
     * on Dispatchers.IO.
     */
    private fun startScan() {
        lpProgress.max = storageRootFiles!!.size
        scanJob = lifecycleScope.launch(Dispatchers.IO) {
            scanDirectory(Environment.getExternalStorageDirectory())
        }
    }

    /**
     * Flips the row's flag and moves its fileSize, parsed from text with toLong, into or out of
     * the selected totals. For example, deselecting a 4096-byte cache row lowers selectedCacheSize
     * by 4096 and selectedCacheCount by 1.
     */
    override fun onItemSelectionChanged(pos: Int, cbDeleteSelection: AppCompatCheckBox, isCache: Boolean) {
        if (isCache) {
            cacheFiles[pos].isSelected = !cacheFiles[pos].isSelected
            if (cacheFiles[pos].isSelected.not()) {
                selectedCacheCount -= 1
                selectedCacheSize -= cacheFiles[pos].fileSize.toLong()
            } else {
                selectedCacheCount += 1
                selectedCacheSize += cacheFiles[pos].fileSize.toLong()
            }
            cbDeleteSelection.isChecked = cacheFiles[pos].isSelected
            updateCacheSizeText()
            updateProgressText()
        } else {
            residualJunkFiles[pos].isSelected = !residualJunkFiles[pos].isSelected
            cbDeleteSelection.isChecked = residualJunkFiles[pos].isSelected
            if (residualJunkFiles[pos].isSelected.not()) {
                selectedResidualJunkCount -= 1
                selectedResidualJunkSize -= residualJunkFiles[pos].fileSize.toLong()
            } else {
                selectedResidualJunkSize += residualJunkFiles[pos].fileSize.toLong()
                selectedResidualJunkCount += 1
            }
            updateProgressText()
            updateJunkSizeText()
        }
        // Each header box is ticked only when every row in its list is selected. Both boxes are
        // refreshed even though only one list changed.
        cbComplete1.isChecked = selectedCacheCount == cacheFiles.size
        cbComplete2.isChecked = selectedResidualJunkCount == residualJunkFiles.size

        // The bar drops to 0 when nothing is selected, which is what rlProgressView checks before
        // starting. Otherwise it shows scannedCount.
        if (selectedCacheCount == 0 && selectedResidualJunkCount == 0 && selectedApkCount == 0 && selectedEmptyFolderCount == 0) {
            lpProgress.progress = 0
        } else {
            lpProgress.progress = scannedCount
        }
    }

    /**
     * Works the same way as onItemSelectionChanged, but for APK and empty-folder rows. Empty
     * folders have no size label, so only the button text is refreshed for them.
     */
    override fun onItemToggled(pos: Int, cbDeleteSelection: AppCompatCheckBox, isApk: Boolean) {
        if (isApk) {
            apkFiles[pos].isSelected = !apkFiles[pos].isSelected
            if (apkFiles[pos].isSelected.not()) {
                selectedApkCount -= 1
                selectedApkSize -= apkFiles[pos].fileSize.toLong()
            } else {
                selectedApkCount += 1
                selectedApkSize += apkFiles[pos].fileSize.toLong()
            }
            cbDeleteSelection.isChecked = apkFiles[pos].isSelected
            updateApkSizeText()
            updateProgressText()
        } else {
            emptyFolders[pos].isSelected = !emptyFolders[pos].isSelected
            cbDeleteSelection.isChecked = emptyFolders[pos].isSelected
            if (emptyFolders[pos].isSelected.not()) {
                selectedEmptyFolderCount -= 1
                selectedEmptyFolderSize -= emptyFolders[pos].fileSize.toLong()
            } else {
                selectedEmptyFolderSize += emptyFolders[pos].fileSize.toLong()
                selectedEmptyFolderCount += 1
            }
            updateProgressText()
        }
        cbComplete3.isChecked = selectedApkCount == apkFiles.size
        cbComplete4.isChecked = selectedEmptyFolderCount == emptyFolders.size

        if (selectedCacheCount == 0 && selectedResidualJunkCount == 0 && selectedApkCount == 0 && selectedEmptyFolderCount == 0) {
            lpProgress.progress = 0
        } else {
            lpProgress.progress = scannedCount
        }
    }

    /**
     * File.walk goes top-down and lazily, so each entry is classified as soon as it is reached,
     * and each entry posts two or three UI updates. A second pass over the root's direct children
     * then collects empty folders, after which the results are shown on Main.
     */
    private suspend fun scanDirectory(file: File) {
        file.walk().forEach {
            // A cancelled scan (quit, or the screen destroyed) stops here.
            coroutineContext.ensureActive()
            // File equality compares paths, so only entries whose path equals one of the
            // storageRootFiles advance scannedCount.
            if (storageRootFiles?.contains(it) == true) {
                scannedCount++
                this@JunkCleanerActivity.runOnUiThread {
                    updateScanProgress()
                }
            }
            // The path is split on "/" and shortened by summarizePath before it is displayed.
            val fileSplit = it.path.split("/").summarizePath()
            this@JunkCleanerActivity.runOnUiThread {
                showScanningPath(fileSplit)
            }
            // Writable files outside the app cache path count as residual junk; cache directories are summed up whole
            if (it.isFile && it.canWrite()
                && !it.path.contains(getString(R.string.cache_path))
                && !it.path.contains(getString(R.string.log))
            ) {
                // Of those files, only paths containing the thumb, cache, tem or temp string
                // resources are added. Other writable files are skipped here, and the APK check
                // below runs regardless of this branch.
                if (it.path.contains(getString(R.string.thumb))
                    || it.path.contains(getString(R.string.cache))
                    || it.path.contains(getString(R.string.tem))
                    || it.path.contains(getString(R.string.temp))
                ) {
                    addResidualJunkFile(it)
                }
            } else if (it.endsWith(getString(R.string.cache)) && it.canWrite()
                && it.path.contains(getString(R.string.cache_path))
            ) {
                // Kotlin's File.endsWith compares whole path segments, not raw text. The walk
                // later visits this directory's files too, but they contain cache_path and so skip
                // the residual branch.
                addCacheFile(it)
            }
            if (it.isFile && it.canWrite()) {
                // Matches ".apk" anywhere in the path. The false fourth argument creates these
                // rows unselected.
                if (it.path.contains(".apk")) {
                    val apkFile = JunkModel(
                        it.name, it.absolutePath, it.length().toString(), false
                    )
                    apkSize += it.length()
                    apkFiles.add(apkFile)
                }

            }
            // Refreshed after every entry, so the headline size grows while the scan runs.
            this@JunkCleanerActivity.runOnUiThread {
                updateTotalSizeText()
            }
        }
        // Checks only the root's direct children. A child counts when the files beneath it total 0
        // bytes, even if it holds zero-length files, and a zero-length plain file also counts
        // because walkTopDown on a file yields the file itself. The stored size is File.length of
        // the child.
        val directories = file.listFiles()
        if (directories != null) {
            for (i in directories) {
                val size = i.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
                if (size == 0L) {
                    val emptyFolder = JunkModel(
                        i.name, i.absolutePath, i.length().toString(), true
                    )
                    emptyFolderSize += i.length()
                    emptyFolders.add(emptyFolder)
                }
            }
        }
        // Set on the IO thread; the Main block then refreshes the total one last time and builds
        // the results.
        scanning = false
        withContext(Dispatchers.Main) {
            updateTotalSizeText()
            showResults()
        }
    }

    /**
     * Walks the directory once, collecting every file path while adding up the lengths. Totals of
     * 10 bytes or less are dropped, so 8 bytes is skipped and 11 is kept. The collected paths are
     * stored in the JunkModel.
     */
    private fun addCacheFile(file: File) {
        val filesPath: ArrayList<String> = ArrayList()
        val totalSize =
            file.walkTopDown().filter {
                if (it.isFile) filesPath.add(it.absolutePath)
                it.isFile
            }.map { it.length() }.sum()
        if (totalSize > 10) {
            cacheSize += totalSize
            val cacheFile = JunkModel(
                file.name, file.absolutePath, totalSize.toString(), true, filesPath
            )
            // Looked up before the row is added, so the list shows the app's label and icon.
            fillAppInfo(cacheFile)
            cacheFiles.add(cacheFile)
        }
    }

    /**
     * The package name is the path segment right after the segment equal to the data string
     * resource. A package that is no longer installed leaves its cache with no icon, labelled with
     * its package name.
     */
    private fun fillAppInfo(file: JunkModel) {
        val data = file.filePath.split("/")
        // If no segment matches, indexOf gives -1, so the segment at index 0 is taken.
        val packageName = data[data.indexOf(getString(R.string.data)) + 1]
        try {
            file.drawable = packageManager.getApplicationIcon(packageName)
            file.fileName = packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(packageName, 0)
            ) as String
        } catch (e: PackageManager.NameNotFoundException) {
            file.fileName = packageName
        }
    }

    /**
     * Zero-length files are skipped. Kept rows start selected, and their bytes are added to
     * residualJunkSize.
     */
    private fun addResidualJunkFile(file: File) {
        if (file.length() > 0) {
            val junk = JunkModel(
                file.name,
                file.absolutePath,
                file.length().toString(),
                true
            )
            residualJunkSize += file.length()
            residualJunkFiles.add(junk)
        }
    }

    /**
     * The ResultCallback returned by getConsentCallback; it reloads both ads.
     */
    override fun onDone() {
        setUpAds()
    }

    /**
     * During the scan, back only opens the quit dialog. Afterwards it cancels the job, shows an
     * interstitial unless the screen was opened from the result screen, removes any pending
     * no-junk navigation, and then closes normally.
     */
    override fun onBackPressed() {
        if (scanning) {
            showQuitDialog()
        } else {
            scanJob.cancel()
            if (!fromResultScreen) AdUtils.showInterstitialAd(this@JunkCleanerActivity)
            try {
                if (mainHandler != null && clearRunnable != null) {
                    mainHandler!!.removeCallbacks(clearRunnable!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            super.onBackPressed()
        }
    }

    /**
     * Section toggles are ignored while scanning, because the adapters are not built until
     * showResults.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivIcon1, R.id.tvText1 -> {
                if (!scanning) {
                    toggleCacheList()
                }
            }

            R.id.ivIcon2, R.id.tvText2 -> {
                if (!scanning) {
                    toggleResidualJunkList()
                }
            }

            R.id.ivIcon3, R.id.tvText3 -> {
                if (!scanning) {
                    toggleApkList()
                }
            }

            R.id.ivIcon4, R.id.tvText4 -> {
                if (!scanning) {
                    toggleEmptyFolderList()
                }
            }

            // The checkbox has already flipped when onClick runs, so isChecked is the new state.
            // The count is set here because the select helpers change only sizes.
            R.id.cbComplete1 -> {
                if (cbComplete1.isChecked) {
                    selectAllCache()
                    selectedCacheCount = cacheFiles.size
                } else {
                    deselectAllCache()
                    selectedCacheCount = 0
                }
                updateProgressText()

                if (selectedCacheCount == 0 && selectedResidualJunkCount == 0 && selectedApkCount == 0 && selectedEmptyFolderCount == 0) {
                    lpProgress.progress = 0
                } else {
                    lpProgress.progress = scannedCount
                }
            }

            R.id.cbComplete2 -> {
                if (cbComplete2.isChecked) {
                    selectAllResidualJunk()
                    selectedResidualJunkCount = residualJunkFiles.size
                } else {
                    selectedResidualJunkCount = 0
                    deselectAllResidualJunk()
                }
                updateProgressText()

                if (selectedCacheCount == 0 && selectedResidualJunkCount == 0 && selectedApkCount == 0 && selectedEmptyFolderCount == 0) {
                    lpProgress.progress = 0
                } else {
                    lpProgress.progress = scannedCount
                }
            }

            R.id.cbComplete3 -> {
                if (cbComplete3.isChecked) {
                    selectAllApk()
                    selectedApkCount = apkFiles.size
                } else {
                    deselectAllApk()
                    selectedApkCount = 0
                }
                updateProgressText()

                if (selectedCacheCount == 0 && selectedResidualJunkCount == 0 && selectedApkCount == 0 && selectedEmptyFolderCount == 0) {
                    lpProgress.progress = 0
                } else {
                    lpProgress.progress = scannedCount
                }
            }

            R.id.cbComplete4 -> {
                if (cbComplete4.isChecked) {
                    selectAllEmptyFolders()
                    selectedEmptyFolderCount = emptyFolders.size
                } else {
                    deselectAllEmptyFolders()
                    selectedEmptyFolderCount = 0
                }
                updateProgressText()

                if (selectedCacheCount == 0 && selectedResidualJunkCount == 0 && selectedApkCount == 0 && selectedEmptyFolderCount == 0) {
                    lpProgress.progress = 0
                } else {
                    lpProgress.progress = scannedCount
                }
            }

            // Starts only after the scan and with a non-zero bar, which every handler sets to 0
            // exactly when all four selected counts are zero.
            R.id.rlProgressView -> {
                if (!scanning && lpProgress.progress != 0) startProcessing()
            }

            R.id.ivEnd -> onBackPressed()
        }

    }

    /**
     * Returns this activity, so onDone receives the callback.
     */
    override fun getConsentCallback(): ResultCallback = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * A granted storage request goes straight to processing. Any other outcome, including a
     * different requestCode, shows the permission dialog again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CleanerState.storagePermissionCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startProcessing()
        } else {
            PermissionHelper.requestPermissionWithDialog(
                CleanerState.storagePermissionCode,
                getString(R.string.storage_permission_heading),
                getString(R.string.storage_access_permission),
                CleanerState.permissions.toTypedArray(),
                this
            )
        }
    }

    /**
     * For storagePermissionCode, processing starts only if every permission in
     * CleanerState.permissions is now held; otherwise nothing happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CleanerState.storagePermissionCode -> {
                if (PermissionHelper.hasAllPermissions(this, CleanerState.permissions.toTypedArray())) {
                    startProcessing()
                }
            }
        }
    }

    /**
     * The bar takes the raw root count, while the four animations get calculatePercent divided by
     * 100 as their progress value.
     */
    private fun updateScanProgress() {
        lpProgress.progress = scannedCount
        val progress = calculatePercent(scannedCount, storageRootFiles!!.size) / 100
        lav1.setProgress(progress.toFloat())
        lav2.setProgress(progress.toFloat())
        lav3.setProgress(progress.toFloat())
        lav4.setProgress(progress.toFloat())
    }

    private fun showScanningPath(path: String) {
        tvFilePath.text = path
    }
}
