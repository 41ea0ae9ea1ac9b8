package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.R.id as ViewIds
import adapters.FragmentListAdapter
import app.contract.RefreshListener
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import app.util.computeFileMd5
import app.util.deleteSelectedFile
import app.util.dismissIfShowing
import app.util.showDeletePermissionDialog
import app.util.showQuitPermissionDialog
import app.util.summarizePath
import com.lorronia.phonecleaner.datalayers.models.FilesModel
import com.lorronia.phonecleaner.datalayers.models.MD5Model
import duplicates.ui.DuplicateFilesFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Finds files with equal MD5 per category (CleanerState.categories: images, video, audio,
 * documents, by the extension's MIME type) and shows one DuplicateFilesFragment page per category,
 * each group under a divider row. Shares activity_duplicate_intial with BigFilesCleaningActivity.
 */
class DuplicateInitialActivity : BaseActivity(), ResultCallback, View.OnClickListener, RefreshListener {
    private val duplicateFiles = CleanerState.categories.map { ArrayList<FilesModel>() }
    private var topLevelFiles = externalFiles
    private var scannedCount = 0
    private var isScanning = true
    private var fromResultScreen = false
    private lateinit var duplicateJob: Job

    override fun getLayoutResId() = R.layout.activity_duplicate_intial

    override fun getConsentCallback() = this

    override fun onDone() {
        initAds()
    }

    private fun initAds() {
        AdUtils.loadBannerAd(this, adView = findViewById(ViewIds.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromResultScreen = intent.getBooleanExtra("fromResultScreen", false)
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setImageDrawable(
            AppCompatResources.getDrawable(this, R.drawable.ic_backarrow)
        )
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text = getString(R.string.duplicate_cleaner)
        // The size filter belongs to the big files screen that shares this layout.
        findViewById<View>(ViewIds.number_picker).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivPreviousNumber).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivNextNumber).visibility = View.GONE
        findViewById<View>(ViewIds.rvBigFiles).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.rlProgressView).setOnClickListener(this)
        initAds()
        startScanning()
    }

    /** Category index of CleanerState.categories from the extension's MIME type, or -1 for none. */
    private fun getCategory(file: File): Int {
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: return -1
        return when {
            mimeType.startsWith("image") -> 0
            mimeType.startsWith("video") -> 1
            mimeType.startsWith("audio") -> 2
            else -> 3
        }
    }

    private fun startScanning() {
        // The DuplicateFilesFragment pages add to and take from these totals on each toggle.
        CleanerState.junkCount = 0
        CleanerState.scannedBytes = 0L
        duplicateJob = lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                findViewById<ProgressBar>(ViewIds.lpProgress).max = topLevelFiles?.size ?: 0
            }
            val md5Files = CleanerState.categories.map { ArrayList<MD5Model>() }
            Environment.getExternalStorageDirectory().walk().forEach { file ->
                ensureActive()
                if (topLevelFiles?.contains(file) == true) scannedCount++
                val fileSplit = file.path.split("/").summarizePath()
                runOnUiThread {
                    findViewById<ProgressBar>(ViewIds.lpProgress).progress = scannedCount
                    findViewById<AppCompatTextView>(ViewIds.tvFilePath).text = fileSplit
                }
                val category = if (file.isFile) getCategory(file) else -1
                val md5 = if (category >= 0) computeFileMd5(file) else null
                if (md5 != null) md5Files[category].add(MD5Model(file.extension, file.path, md5))
            }
            var totalSize = 0L
            md5Files.forEachIndexed { category, models ->
                models.groupBy { it.md5Value }.values.filter { it.size > 1 }.forEach { group ->
                    duplicateFiles[category].add(FilesModel("", null, "", "0", false, 0, category))
                    group.forEachIndexed { index, model ->
                        val file = File(model.filePath)
                        totalSize += file.length()
                        // Every copy but the first of a group starts selected, so one is kept.
                        duplicateFiles[category].add(
                            FilesModel(file.name, null, file.path, file.length().toString(), index > 0, 1, category)
                        )
                        if (index > 0) {
                            CleanerState.junkCount++
                            CleanerState.scannedBytes += file.length()
                        }
                    }
                }
            }
            withContext(Dispatchers.Main) {
                isScanning = false
                dismissIfShowing()
                if (duplicateFiles.all { it.isEmpty() }) {
                    startTaskFinishedActivity(0)
                    return@withContext
                }
                findViewById<AppCompatTextView>(ViewIds.tvFilePath).alpha = 0f
                findViewById<AppCompatTextView>(ViewIds.tvSize).visibility = View.GONE
                findViewById<AppCompatTextView>(ViewIds.tvSizeMb).visibility = View.GONE
                findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).visibility = View.GONE
                findViewById<LinearLayoutCompat>(ViewIds.llDuplicateInfo).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvToolbarSize).text = formatBytes(totalSize)
                findViewById<AppCompatTextView>(ViewIds.tvToolbarText).text = getString(R.string.duplicate_files)
                findViewById<AppCompatTextView>(ViewIds.tvProgressText).text =
                    getString(R.string.duplicate_delete, "(${formatBytes(CleanerState.scannedBytes)})")
                if (CleanerState.junkCount == 0) clearDeleteProgress() else fillDeleteProgress()
                val viewPager = findViewById<ViewPager2>(ViewIds.vpDuplicate)
                viewPager.adapter = FragmentListAdapter(duplicateFiles.map { DuplicateFilesFragment(it) }, lifecycle, supportFragmentManager)
                viewPager.visibility = View.VISIBLE
                findViewById<TabLayout>(ViewIds.tblDuplicateData).visibility = View.VISIBLE
                TabLayoutMediator(findViewById(ViewIds.tblDuplicateData), viewPager) { tab, position ->
                    tab.text = CleanerState.categories[position]
                }.attach()
                findViewById<MotionLayout>(ViewIds.mlDuplicateOuter).setTransition(R.id.bigFiles)
                findViewById<MotionLayout>(ViewIds.mlDuplicateOuter).transitionToEnd()
            }
        }
    }

    /** Delete button state for no selection: an empty bar. */
    fun clearDeleteProgress() {
        findViewById<ProgressBar>(ViewIds.lpProgress).progress = 0
    }

    /** Delete button state for some selection: a full bar. */
    fun fillDeleteProgress() {
        findViewById<ProgressBar>(ViewIds.lpProgress).progress = findViewById<ProgressBar>(ViewIds.lpProgress).max
    }

    private fun startTaskFinishedActivity(deleteCount: Int) {
        navigateToDifferentScreen(
            Intent(this, TaskFinishedActivity::class.java).apply {
                putExtra(CleanerState.senderKey, CleanerState.typeJunk)
                putExtra(CleanerState.deleteCountKey, deleteCount)
            },
            animationLeftToRight = true
        )
    }

    override fun refresh() {
        lifecycleScope.launch(Dispatchers.IO) {
            val selectedFiles = duplicateFiles.flatten().filter { it.viewType == 1 && it.isSelected }
            selectedFiles.forEach(::deleteSelectedFile)
            withContext(Dispatchers.Main) {
                startTaskFinishedActivity(selectedFiles.size)
            }
        }
    }

    override fun onBackPressed() {
        if (isScanning) {
            showQuitPermissionDialog(getString(R.string.duplicate_cleaner), getString(R.string.operation_quit_dialog_message)) {
                duplicateJob.cancel()
                dismissIfShowing()
                finish()
                if (!fromResultScreen) AdUtils.showInterstitialAd(this)
            }
        } else {
            duplicateJob.cancel()
            if (!fromResultScreen) AdUtils.showInterstitialAd(this)
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlProgressView -> if (!isScanning && CleanerState.junkCount != 0) showDeletePermissionDialog(this)
            R.id.ivEnd -> onBackPressed()
        }
    }
}
