/*
 * Scans the device for threats as soon as the screen opens. A coroutine on the IO dispatcher first
 * checks every installed package and flags non-system apps whose installer is not in a fixed set.
 * It then walks external storage and flags files whose extension appears in
 * CleanerState.excludedEntries. Both passes share scannedCount against totalItems to drive one
 * overall percentage plus two per-pass progress views, switching to the main dispatcher for each
 * UI change. Results go into the shared CleanerState lists, and the finished scan opens one of two
 * screens depending on whether anything was flagged.
 */
package com.lorronia.phonecleaner.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.AppModel
import com.lorronia.phonecleaner.datalayers.models.FilesModel
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import app.util.calculatePercent
import app.util.dismissIfShowing
import app.util.isSystemApp
import app.util.showQuitPermissionDialog
import app.util.summarizePath
import java.io.File
import kotlinx.android.synthetic.main.activity_scan_device_intial.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class ScanDeviceInitialActivity : BaseActivity(), ResultCallback, View.OnClickListener {
    /**
     * Stays true until both passes finish on the main thread; onBackPressed uses it to choose
     * between the quit dialog and leaving directly.
     */
    var scanning: Boolean = true

    private var fromResultScreen = false

    private var totalApps = 0
    private var totalFiles = 0
    /**
     * Sum of the package count and the count of top-level storage entries, so the overall
     * percentage reaches its end only after both passes.
     */
    private var totalItems = 0

    private var scannedCount = 0
    /**
     * Only direct children of the storage root advance the file progress; deeper files are checked
     * but not counted, so with 20 top-level entries the file bar moves in 20 steps however large
     * the tree is.
     */
    private var topLevelFiles: List<File> = mutableListOf()

    private lateinit var installedPackages: MutableList<PackageInfo>

    /**
     * Incremented for flagged apps and also for flagged files, and passed on to either result
     * screen as the threat count.
     */
    private var harmfulAppCount = 0
    private var scannedAppCount = 0
    private var scannedFileCount = 0
    /**
     * Assigned in startScanning, which onCreate reaches through init, so the cancel calls in the
     * quit dialog and back handling come after it exists.
     */
    private lateinit var virusFileJob: Job
    override fun getLayoutResId(): Int = R.layout.activity_scan_device_intial

    override fun getConsentCallback(): ResultCallback = this


    private fun loadBannerAds() {
        AdUtils.loadBannerAd(this, rlAds)
        AdUtils.loadInterstitialAd(this)
    }

    private fun readIntentExtras() {
        intent.extras?.let {
            fromResultScreen = it.getBoolean("fromResultScreen")

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()


    }

    // Collects user-installed apps that did not come from a trusted store
    private suspend fun getHarmFullApplicationList(packages: MutableList<PackageInfo>): java.util.ArrayList<AppModel> {
        val threatApps: java.util.ArrayList<AppModel> = arrayListOf()
        for (app: PackageInfo in packages) {
            if (!isSystemApp(app)) {
                // The activity's own package is never flagged, whatever its installer.
                if (!isTrustedInstaller(this, app.packageName) && app.packageName != packageName) {
                    val appModel = AppModel(
                        app.applicationInfo.loadLabel(packageManager).toString(),
                        app.packageName,
                        app.applicationInfo.loadIcon(packageManager)
                    )
                    harmfulAppCount++
                    threatApps.add(appModel)
                }
            }
            // Counted for every package, flagged or not, so the app pass advances once per entry.
            scannedCount++
            scannedAppCount++
            updatePercent()
        }
        withContext(Dispatchers.Main) {
            lav1.visibility = View.GONE
            ivAppProgress.visibility = View.VISIBLE
        }
        return threatApps
    }


    // A file counts as a threat when its extension is in the known list
    private fun isVirusFile(file: File): Boolean =
        CleanerState.excludedEntries.contains(file.extension)


    private fun launchCleanVirus() {
        dismissIfShowing()
        val intent = Intent(this, CleanVirusActivity::class.java)
        intent.putExtra(CleanerState.threatCountKey, harmfulAppCount)
        navigateToDifferentScreen(
            intent,
            animationLeftToRight = true
        )
    }

    private fun launchTaskFinished() {
        val intent = Intent(this, TaskFinishedActivity::class.java)
        intent.putExtra(CleanerState.senderKey, CleanerState.typeVideo)
        dismissIfShowing()
        intent.putExtra(CleanerState.threatCountKey, harmfulAppCount)
        navigateToDifferentScreen(intent, animationLeftToRight = true)
    }







    private suspend fun scanVirusFiles(root: File) {
        for (file: File in root.walk()) {
            // Throws CancellationException once the job is cancelled, stopping the walk between
            // files.
            coroutineContext.ensureActive()
            // Membership is an equals-based linear search of the top-level list for every walked
            // file.
            if (file in topLevelFiles) {
                scannedCount++
                scannedFileCount++
                updatePercent()
            }
            val fileSplit = file.path.split("/").summarizePath()
            // Posted without waiting, so label updates do not hold up the walk.
            runOnUiThread {
                tvFilePath.text = fileSplit
            }
            if (isVirusFile(file)) {
                CleanerState.largeFiles.add(
                    FilesModel(
                        file.name,
                        null,
                        file.path,
                        file.length().toString().trim(), true, 1, 3
                    )
                )
                // Each flagged file also raises the shared selected count, so matches start out
                // selected.
                CleanerState.selectedCount++
                harmfulAppCount++
            }
        }
        withContext(Dispatchers.Main) {
            lav2.visibility = View.GONE
            ivFileProgress.visibility = View.VISIBLE
        }


    }


    private fun setBackClickListener() {
        ivEnd.setOnClickListener(this)
    }

    private fun setupToolbar() {
        ivEnd.visibility = View.VISIBLE
        ivEnd.setImageResource(R.drawable.ic_backarrow)
        tvToolbarTitle.text = getString(R.string.scan_device)
    }

    private fun showQuitDialog(){
        showQuitPermissionDialog(title=getString(R.string.scan_device),getString(R.string.operation_quit_dialog_message),{
            // Cancelling before the clears lets the walk stop at its next ensureActive check
            // instead of refilling the lists.
            virusFileJob.cancel()
            CleanerState.installedApps.clear()
            CleanerState.largeFiles.clear()
            dismissIfShowing()
            finish()
            if (!fromResultScreen) {
                AdUtils.showInterstitialAd(this)
            }
        })
    }


    private fun startScanning() {
        // The whole scan runs on IO; each UI change switches to Main.
        virusFileJob = lifecycleScope.launch(Dispatchers.IO) {
            installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
            totalApps = installedPackages.size
            totalItems += totalApps
            val rootDir = Environment.getExternalStorageDirectory()
            topLevelFiles = rootDir?.listFiles()?.asList()!!
            totalFiles = topLevelFiles.size
            totalItems += totalFiles
            // The app pass completes before the file walk starts, so the app animation finishes
            // first.
            CleanerState.installedApps = getHarmFullApplicationList(installedPackages)
            scanVirusFiles(rootDir)
            withContext(Dispatchers.Main) {
                scanning = false
                // Both lists are checked; for example, no flagged apps but one flagged file still
                // leads to launchCleanVirus.
                if (CleanerState.largeFiles.isEmpty() and CleanerState.installedApps.isEmpty()) {

                    launchTaskFinished()

                } else
                    launchCleanVirus()

            }

        }
    }

    /**
     * The percentage text uses the combined counters, while each animation uses its own pass's
     * counters with the result divided by 100.
     */
    private suspend fun updatePercent() {
        withContext(Dispatchers.Main) {
            tvThreatPercent.text = calculatePercent(scannedCount, totalItems).toInt().toString()
            lav1.progress = calculatePercent(scannedAppCount, totalApps) / 100
            lav2.progress = calculatePercent(scannedFileCount, totalFiles) / 100
        }
    }

    // Apps installed from one of these stores are treated as safe
    private fun isTrustedInstaller(context: Context, packageName: String): Boolean = context.packageManager.getInstallerPackageName(
        packageName
    )?.let {
        // Exact string match against the installer name; a package with no recorded installer
        // yields null and falls to false.
        setOf(
            "com.google.android.documentsui",
            "com.android.vending",
            "com.google.android.feedback",
            "com.sec.android.app.samsungapps",
            "com.realmestore.app",
            "com.amazon.venezia",
            "vivo",
            "xiaomi",
            "com.heytap.market"
        ).toMutableList().contains(it)
    } ?: false


    private fun init() {
        readIntentExtras()
        setupToolbar()
        loadBannerAds()
        setBackClickListener()
        startScanning()

    }

    /**
     * Called through the consent callback returned by getConsentCallback, after which the ads are
     * loaded again.
     */
    override fun onDone() {
        loadBannerAds()
    }

    override fun onBackPressed() {
        if (scanning) {
            showQuitDialog()
        } else{
            // The interstitial is shown only when the screen was not opened from the result
            // screen.
            if (!fromResultScreen) {
                AdUtils.showInterstitialAd(this)
            }
            super.onBackPressed()
            // By now the job has completed, so cancel has no effect; the clears empty the shared
            // lists as the screen closes.
            virusFileJob.cancel()
            CleanerState.installedApps.clear()
            CleanerState.largeFiles.clear()

        }

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
        }
    }


}
