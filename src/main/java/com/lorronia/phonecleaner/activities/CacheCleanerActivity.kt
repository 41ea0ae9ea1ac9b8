/*
 * Scans installed apps for cached data, lists the ones holding at least about 1 MiB, and lets the
 * user clear the selected apps' caches by opening system settings screens that an accessibility
 * service works through. onCreate runs init, and getApps starts an IO coroutine. On Oreo and later
 * it reads sizes from StorageStatsManager; below Oreo a reflective getPackageSizeInfo call returns
 * each size through StatsObserver. Afterwards the main thread builds the JunkAdapter and clears
 * flag. A tap on the progress view then starts cleaningQ or cleaningBelowQ. Each
 * "PhoneCleaner.forceStop" or "Stop" broadcast opens the next selected app, and the run ends when
 * count reaches the selection size or CleanerState.isRunning is set.
 */
package com.lorronia.phonecleaner.activities

import android.app.Dialog
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.customview.GradientView
import com.lorronia.phonecleaner.datalayers.models.JunkModel
import com.lorronia.phonecleaner.services.FloatingViewService
import com.lorronia.phonecleaner.services.PhoneCleanerAccessibilityService
import adapters.JunkAdapter
import app.ads.HomeWatcher
import app.util.AdUtils
import app.util.CleanerState
import app.util.PermissionHelper
import app.util.calculatePercent
import app.util.getCurrentDialog
import app.util.isAccessibilityServiceEnabled
import app.util.isServiceRunning
import app.util.showQuitPermissionDialog
import app.contract.ItemSelectionChangeListener
import app.contract.ResultCallback
import java.io.IOException
import java.lang.reflect.Method
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CacheCleanerActivity : BaseActivity(), ResultCallback,
    ItemSelectionChangeListener, View.OnClickListener {

    /**
     * Built only after scanning ends, which is why StatsObserver checks that it is initialized
     * before notifying it.
     */
    lateinit var itemShowAdapter: JunkAdapter
    /**
     * Holds every installed app; it drives the scan loops, the progress maximum and the stored
     * force-stop list.
     */
    lateinit var lstApps: ArrayList<ApplicationInfo>
    lateinit var lstCacheApps: ArrayList<JunkModel>
    /**
     * Snapshot of the checked entries taken by cleaningQ, read in order by openAppDetailsSettings
     * at index count.
     */
    private var lstSelectedApps = ArrayList<JunkModel>()
    private var scanHandler: Handler = Handler(Looper.getMainLooper())
    private var homeWatcher: HomeWatcher? = null
    val main = Handler(Looper.getMainLooper())
    private var overlayView : ViewGroup? = null
    private var windowManager : WindowManager? = null
    private var fromResultScreen = false
    /**
     * 1024 * 1024 = 1,048,576 bytes. The Oreo path lists apps whose cacheBytes is at least this,
     * while StatsObserver needs strictly more.
     */
    private var minCacheSize: Long = 1024 * 1024
    /**
     * Index of the next entry in lstSelectedApps to open; it is reset by cleaningQ and raised
     * after each settings screen is launched.
     */
    private var count = 0
    /**
     * A tap on the progress view starts cleaning only while this is non-zero.
     */
    var selectedFilesCount = 0
    /**
     * During the scan this is the total cache found; after that, selection toggles add or subtract
     * each entry's size.
     */
    private var totalCacheSize: Long = 0
    /**
     * True while scanning: back asks for confirmation and taps on the progress view are ignored.
     */
    var flag = true
    /**
     * Set by cleaningQ to the sum of the checked entries and passed as text to the result screen.
     */
    private var totalSelectedFileSize: Long = 0

    /**
     * Hands this activity over as the ResultCallback, so onDone reloads the ads.
     */
    override fun getConsentCallback(): ResultCallback {
        return this
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_cpucooler
    }

    /**
     * Posted 100 ms after home or recents is pressed during a clean.
     */
    val stopServiceRunnable = Runnable {
        stopServiceWithDelay()
    }

    /**
     * Posted by stopReceiver 500 ms after a broadcast, so the next app's details screen opens only
     * after a short pause.
     */
    val openSettingRunnable = Runnable {
        openAppDetailsSettings()
    }

    override fun onDone() {
        loadAdsAndVisibility()
    }
    /**
     * The model's flag is flipped and the checkbox forced to match, so isChecked is not used. For
     * example, with 2 MB and 3 MB entries both checked the total is 5 MB and the count is 2.
     * Unchecking the 3 MB entry leaves 2 MB and a count of 1. fileSize holds the byte count as
     * decimal text.
     */
    override fun onItemSelectionChanged(pos: Int, cbDeleteSelection: AppCompatCheckBox, isChecked: Boolean) {
        lstCacheApps[pos].isSelected = !lstCacheApps[pos].isSelected
        cbDeleteSelection.isChecked = lstCacheApps[pos].isSelected
        if (lstCacheApps[pos].isSelected){
            totalCacheSize += lstCacheApps[pos].fileSize.toLong()
            selectedFilesCount++
        } else{
            selectedFilesCount--
            totalCacheSize -= lstCacheApps[pos].fileSize.toLong()
        }
        // The bar only shows full or empty: full when anything is selected, empty at zero.
        val progress : ProgressBar = findViewById(R.id.lpProgress)
        if (selectedFilesCount == 0){
            progress.progress = 0
        } else {
            progress.progress = progress.max
        }
        findViewById<AppCompatTextView>(R.id.tvProgressText).text = getString(R.string.junkClean, "(" + formatBytes(totalCacheSize) + ")")
    }

    /**
     * The lists must exist before getApps fills them, and the receiver is registered before any
     * clean can send it a broadcast. readFromResultFlag runs first so fromResultScreen is set
     * before any exit path reads it.
     */
    fun init() {
        readFromResultFlag()
        lstApps = ArrayList()
        lstCacheApps = ArrayList()
        findViewById<LottieAnimationView>(R.id.lavCpu).visibility = View.GONE
        findViewById<LinearLayoutCompat>(R.id.llPhoneOptimizer).visibility = View.VISIBLE
        findViewById<AppCompatCheckBox>(R.id.cbComplete1).alpha = 0f
        findViewById<AppCompatCheckBox>(R.id.cbComplete2).alpha = 0f
        findViewById<AppCompatTextView>(R.id.tvText1).text = getString(R.string.system_apps)
        findViewById<AppCompatTextView>(R.id.tvText2).text = getString(R.string.apps)
        setToolBar()
        loadAdsAndVisibility()
        hideCpuViews()
        initHomeWatcher()
        findViewById<AppCompatTextView>(R.id.tvProgressText).text = getString(R.string.scanning)
        registerStopReceiver()
        setOnClickListeners()
        getApps()
        setGradientView()
    }

    /**
     * The layout is shared with the CPU cooler screen, so its CPU-only views are hidden here.
     */
    fun hideCpuViews() {
        findViewById<AppCompatTextView>(R.id.tvCpuApps).visibility = View.GONE
        findViewById<AppCompatCheckBox>(R.id.cbDeleteSelection).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun loadAdsAndVisibility() {
        AdUtils.loadBannerAd(this,findViewById<RelativeLayout>(R.id.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    private fun setToolBar() {
        // The top padding equals the status bar height, so the toolbar content sits below it.
        findViewById<Toolbar>(R.id.tbMain).setPadding(0,getStatusBarHeight(this),0,0)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.cache_cleaner)
        findViewById<AppCompatImageView>(R.id.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageResource(R.drawable.ic_backarrow)
    }

    /**
     * The progress maximum equals the app count, so setting progress to index + 1 fills the bar on
     * the last app. On Oreo and later without usage-stats permission nothing is scanned, the list
     * stays empty and the result screen opens. The UI setup on the main thread still runs after
     * that.
     */
    private fun getApps() {
        val apps =
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        for (app in apps) {
            lstApps.add(app)
        }
        findViewById<ProgressBar>(R.id.lpProgress).max = lstApps.size
        lifecycleScope.launch(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (PermissionHelper.hasUsageStatsPermission(this@CacheCleanerActivity)){
                    getAppSizes()
                }
            }else {
                getAppsBelowOreo()
            }
            // Views are touched only on the main thread, so the scan results are applied after
            // switching back.
            withContext(Dispatchers.Main){
                if (lstCacheApps.isEmpty()) {
                    openTaskFinished()
                }
                itemShowAdapter = JunkAdapter(lstCacheApps, true, this@CacheCleanerActivity)
                findViewById<AppCompatImageView>(R.id.ivIcon1).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.ivIcon2).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvText2).visibility = View.GONE
                // Scanning is over: back now exits directly and the clean button responds.
                flag = false
                findViewById<AppCompatTextView>(R.id.tvText1).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.lav1).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.lav2).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvProgressText).text = getString(R.string.junkClean, "(" + formatBytes(totalCacheSize) + ")")
                findViewById<AppCompatCheckBox>(R.id.cbComplete1).visibility = View.GONE
                findViewById<AppCompatCheckBox>(R.id.cbComplete2).visibility = View.GONE
                findViewById<RecyclerView>(R.id.rvJunkFiles).alpha = 1f
                findViewById<AppCompatTextView>(R.id.tvCpuApps).alpha = 1f
                findViewById<AppCompatCheckBox>(R.id.cbDeleteSelection).alpha = 1f
                findViewById<RecyclerView>(R.id.rvJunkFiles).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rvJunkFiles).adapter = itemShowAdapter
            }
        }
    }

    /**
     * If the key is absent, getBoolean gives false. When true, the interstitial is not shown on
     * exit.
     */
    private fun readFromResultFlag() {
        val bundle = intent.extras
        if (bundle != null) {
            fromResultScreen = bundle.getBoolean("fromResultScreen")
        }
    }

    /**
     * Sizes come back asynchronously through StatsObserver, so lstCacheApps can still grow after
     * this loop and the adapter is built. Any exception, including a missing method, stops the
     * loop and keeps whatever was already found.
     */
    private suspend fun getAppsBelowOreo(){
        val pm: PackageManager = packageManager
        minCacheSize = 1024 * 1024
        try {
            // Hidden API used before Oreo to query package sizes
            val method: Method = pm.javaClass.getMethod(
                "getPackageSizeInfo",
                String::class.java,
                IPackageStatsObserver::class.java
            )
            for (index in 0 until lstApps.size) {
                val packageInfo: ApplicationInfo = lstApps[index]
                selectedFilesCount++
                method.invoke(
                    pm,
                    lstApps[index].packageName,
                    StatsObserver(packageInfo, pm)
                )
                withContext(Dispatchers.Main){
                    // The percentage from calculatePercent is divided by 100 to give the 0–1
                    // progress that Lottie expects.
                    findViewById<LottieAnimationView>(R.id.lav1).progress = (calculatePercent(index + 1, lstApps.size)).toFloat() / 100
                    findViewById<LottieAnimationView>(R.id.lav2).progress = (calculatePercent(index + 1, lstApps.size)).toFloat() / 100
                    findViewById<ProgressBar>(R.id.lpProgress).progress = index + 1
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Only the first storage volume is queried. If the device reports no volumes, nothing is
     * scanned and the list stays empty.
     */
    private suspend fun getAppSizes(){
        val storageStatsManager = getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
        val storageManager = getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val uuid: UUID
        val userHandle = Process.myUserHandle()
        val volumes = storageManager.storageVolumes
        if (volumes.isEmpty()) {
            return
        }
        val primaryVolume = volumes[0]
        var uuidId: String? = primaryVolume.uuid
        // A volume with a null uuid is read through StorageManager.UUID_DEFAULT; any other uuid
        // string is parsed as a UUID.
        uuid = if (uuidId == null) StorageManager.UUID_DEFAULT else UUID.fromString(uuidId)
        try {
            for (index in 0 until lstApps.size) {
                val packageInfo: ApplicationInfo = lstApps[index]
                val storageStats: StorageStats =
                    storageStatsManager.queryStatsForPackage(uuid, packageInfo.packageName, userHandle)
                val cacheSize: Long = storageStats.cacheBytes
                // This app's own cache is skipped
                if (minCacheSize <= cacheSize && applicationContext.packageName != packageInfo.packageName) {
                    val files = JunkModel(
                        packageInfo.loadLabel(packageManager).toString() ,
                        packageInfo.packageName.toString(), cacheSize.toString().trim(), true,
                        null, packageInfo.loadIcon(
                            packageManager
                        )
                    )
                    selectedFilesCount++
                    totalCacheSize += storageStats.cacheBytes
                    lstCacheApps.add(files)
                }
                withContext(Dispatchers.Main){
                    // The formatted size is split on spaces: piece 0 goes to the number view and
                    // piece 1 to the unit view, so the text must contain a space.
                    findViewById<AppCompatTextView>(R.id.tvPhoneSize).text = formatBytes(totalCacheSize).split(" ")[0]
                    findViewById<AppCompatTextView>(R.id.tvPhoneSizeFound).text = formatBytes(totalCacheSize).split(" ")[1]
                    findViewById<LottieAnimationView>(R.id.lav1).progress = (calculatePercent(index + 1, lstApps.size)).toFloat() / 100
                    findViewById<LottieAnimationView>(R.id.lav2).progress = (calculatePercent(index + 1, lstApps.size)).toFloat() / 100
                    findViewById<ProgressBar>(R.id.lpProgress).progress = index + 1
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * If the user leaves with home or recents during a clean, isRunning is set so the next
     * broadcast ends the run. The floating service stops about 1.1 s later, and the watcher stops
     * so it fires only once.
     */
    private fun initHomeWatcher() {
        homeWatcher = HomeWatcher(this)
        homeWatcher!!.setOnHomePressedListener(object : HomeWatcher.OnHomePressedListener {
            override fun onHomePressed() {
                CleanerState.isRunning = true
                try {
                    scanHandler.postDelayed(stopServiceRunnable, 100)
                    if (homeWatcher != null) homeWatcher!!.stopWatch()
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }

            override fun onRecentAppsPressed() {
                CleanerState.isRunning = true
                try {
                    scanHandler.postDelayed(stopServiceRunnable, 100)
                    if (homeWatcher != null) homeWatcher!!.stopWatch()
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        })
    }

    /**
     * The size text comes from totalSelectedFileSize, which stays 0 when the screen opens straight
     * after an empty scan.
     */
    private fun openTaskFinished() {
        val intent = Intent(this, TaskFinishedActivity::class.java)
        intent.putExtra(
            CleanerState.senderKey,
            CleanerState.typeDocuments
        )
        intent.putExtra(
            CleanerState.sizeSortKey, formatBytes(totalSelectedFileSize)
        )
        navigateToDifferentScreen(intent, animationLeftToRight = true)
    }

    /**
     * The dialog is dismissed before finishing, and the ad is skipped when the user came from the
     * result screen.
     */
    private fun onExitConfirmed(view: View) {
        val dialog: Dialog? = getCurrentDialog()
        dialog?.dismiss()
        finish()
        if (!fromResultScreen) {
            AdUtils.showInterstitialAd(this)
        }
    }

    /**
     * Removal and finish share one try block, so if removeView throws, finish here is skipped;
     * onOverlayClose calls finish again afterwards.
     */
    private fun removeOverlayAndFinish() {
        try {
            windowManager!!.removeView(overlayView)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores every installed package, not only the selected ones, as one comma-joined string under
     * "FORCE_STOP".
     */
    private fun saveForceStopList() {
        val removedPackagesList = ArrayList<String>()
        removedPackagesList.clear()
        for (info in lstApps) {
            removedPackagesList.add(info.packageName)
        }
        val packageNames = TextUtils.join(",", removedPackagesList)
        AppPref.getInstance().setValue("FORCE_STOP", packageNames)
    }

    /**
     * The same receiver is unregistered from several places, and each call is wrapped in a try
     * because a second unregisterReceiver throws IllegalArgumentException.
     */
    private fun registerStopReceiver() {
        val filter = IntentFilter()
        filter.addAction("PhoneCleaner.forceStop")
        filter.addAction("Stop")
        registerReceiver(stopReceiver, filter)
    }

    // Opens the next selected app's details screen until all are handled or cleaning was stopped
    private val stopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // For example, with 3 selected apps, count is 3 after the third screen opens, so the next
        // broadcast removes the overlay and finishes. A stop from home or recents ends the run at
        // the next broadcast, whatever count is.
        override fun onReceive(context: Context, intent: Intent) {
            if (count == lstSelectedApps.size || CleanerState.isRunning) {
                removeOverlayView()
            } else {
                if (!CleanerState.isRunning) {
                    main.postDelayed(openSettingRunnable, 500)
                } else {
                    main.removeCallbacks(openSettingRunnable)
                }
            }
        }
    }
    private fun setOnClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlProgressView).setOnClickListener(this)
    }

    private fun setGradientView() {
        findViewById<GradientView>(R.id.gradient).setShouldCurve(true)
    }

    /**
     * Request code 12 is used by the accessibility settings launches. Returning from there retries
     * the clean; the other codes (100, 128) are ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.isExternalScreenOpen = false
        when (requestCode) {
            12 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (PermissionHelper.hasUsageStatsPermission(this)){
                    cleaningQ()
                }
            } else {
                cleaningBelowQ()
            }
        }
    }

    /**
     * After the scan, the receiver is unregistered before leaving, because onDestroy may run
     * later.
     */
    override fun onBackPressed() {
        if (flag){
            showQuitPermissionDialog(getString(R.string.cache_cleaner), getString(R.string.do_you_want_to_exit)
            ) {
                onExitConfirmed(it)
            }
        }else{
            if (!fromResultScreen) {
                AdUtils.showInterstitialAd(this)
            }
            try {
                unregisterReceiver(stopReceiver)
            } catch (e: Exception) {

            }
            super.onBackPressed()
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()

            // Taps are ignored while scanning or when nothing is selected.
            R.id.rlProgressView -> {
                if (flag) return
                if (selectedFilesCount != 0) {
                    cleanJunk()
                }
            }
        }
    }

    /**
     * The motion transitions replay every time the screen resumes, including after returning from
     * settings.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MotionLayout>(R.id.mlOuter).setTransition(R.id.second)
        findViewById<MotionLayout>(R.id.mlOuter).transitionToEnd()
        findViewById<MotionLayout>(R.id.mlJunkInfo).transitionToEnd()
    }

    /**
     * The split is at Oreo, the same check getApps uses to pick its scan method.
     */
    private fun cleanJunk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cleaningQ()
        } else {
            cleaningBelowQ()
        }
    }

    /**
     * Without the accessibility service, a dialog offers the settings, and onActivityResult comes
     * back here once it closes. Otherwise the run state is reset and the checked packages are
     * stored with a trailing comma, e.g. "a,b,". The floating view is started once, and the first
     * app's details screen opens.
     */
    private fun cleaningQ() {
        if (!isAccessibilityServiceEnabled(this)) {
            PermissionHelper.showPermissionDialog(
                this, getString(R.string.accessibility),
                getString(R.string.cache_clean_msg), { lblAllow ->
                    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    startActivityForResult(intent, 12)
                }, { lblDeny -> }
            )
        } else {
            try {
                if (homeWatcher != null) homeWatcher!!.startWatch()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            CleanerState.isRunning = false
            count = 0
            // A clean started again on this screen opens and counts each app once.
            lstSelectedApps.clear()
            totalSelectedFileSize = 0L
            val selectedCachePackages = StringBuilder()
            for (clModel in lstCacheApps) {
                if (clModel.isSelected) {
                    lstSelectedApps.add(clModel)
                    totalSelectedFileSize += clModel.fileSize.toLong()
                    selectedCachePackages.append(clModel.filePath)
                    selectedCachePackages.append(",")
                }
            }
            if (lstSelectedApps.isEmpty()) {
                showToast(getString(R.string.no_app_selected), true)
                return
            }
            AppPref.getInstance().setValue(getString(R.string.pref_app_seleted), selectedCachePackages.toString())
            saveForceStopList()
            if (!isServiceRunning(FloatingViewService::class.java)) {
                startFloatingView()
            }
            openAppDetailsSettings()
        }
    }

    /**
     * Both the overlay permission and the accessibility service are required; otherwise the dialog
     * is shown. A full-screen, non-focusable overlay covers the storage settings screen. Cache
     * cleaning is switched on in the accessibility service for 8 seconds only.
     */
    private fun cleaningBelowQ() {
        if (Settings.canDrawOverlays(this)) {
            if (isAccessibilityServiceEnabled(applicationContext)) {
                val params = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )
                val systemServiceOverlay = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                overlayView = systemServiceOverlay.inflate(R.layout.item_below_oreo_cache_clean_overlay_view , null) as ViewGroup
                windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
                attachOverlayView(params)
                val intent =  Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                startActivityForResult(intent, 128)
                PhoneCleanerAccessibilityService.setPerAppCleanEnabled(false)
                PhoneCleanerAccessibilityService.setCleanCacheEnabled(true)
                Handler(Looper.getMainLooper()).postDelayed({
                    PhoneCleanerAccessibilityService.setCleanCacheEnabled(false)
                }, 8000)
                return
            }
        }
        PermissionHelper.showPermissionDialog(
            this, getString(R.string.accessibility), getString(R.string.cache_clean_msg),
            { onAccessibilityFromDialog(it) }, { noOpDialogClick(it) }
        )
    }

    private fun onAccessibilityFromDialog(view: View) {
        openAccessibilityFromDialog(this)
    }

    private fun noOpDialogClick(view: View) {}

    /**
     * The close button is wired before the view is added. If addView throws, the error is logged
     * and no overlay is shown.
     */
    private fun attachOverlayView(params : WindowManager.LayoutParams) {
        overlayView!!.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener { onOverlayClose(it) }
        try {
            if(windowManager != null){
                windowManager!!.addView(overlayView, params)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun onOverlayClose(view: View) {
        removeOverlayAndFinish()
        finish()
    }

    /**
     * The action string tells FloatingViewService which view to show.
     */
    private fun startFloatingView() {
        val intent = Intent(this, FloatingViewService::class.java)
        intent.action = "visibleCacheCleanViewInService"
        startService(intent)
    }

    private fun openAccessibilityFromDialog(ctx: BaseActivity) {
        openAccessibility()
    }

    /**
     * Uses request code 12 so that returning from settings resumes cleaning in onActivityResult.
     */
    private fun openAccessibility() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        startActivityForResult(intent, 12)
    }

    /**
     * Needs count below lstSelectedApps.size, which stopReceiver checks before posting. The flags
     * keep these details screens out of recents and the back stack. The raised count is also saved
     * under "count".
     */
    @Suppress("DEPRECATION")
    private fun openAppDetailsSettings() {
        PhoneCleanerAccessibilityService.setPerAppCleanEnabled(true)
        PhoneCleanerAccessibilityService.setCleanCacheEnabled(true)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", lstSelectedApps[count].filePath, null)
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivityForResult(intent, 100)
        count++
        AppPref.getInstance().setValue("count", count)
    }

    /**
     * Both cleaning modes are turned off at once, while the service stop and result screen follow
     * 1 s later.
     */
    private fun removeOverlayView() {
        PhoneCleanerAccessibilityService.setCleanCacheEnabled(false)
        PhoneCleanerAccessibilityService.setPerAppCleanEnabled(false)
        Handler(Looper.getMainLooper()).postDelayed({
            stopOverlayAndOpenTaskFinished()
        }, 1000)
    }

    /**
     * The floating service is stopped 1 s after this is called, on top of the 100 ms delay before
     * it was called.
     */
    private fun stopServiceWithDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            stopService(Intent(this, FloatingViewService::class.java))
        }, 1000)
    }

    private fun stopOverlayAndOpenTaskFinished() {
        // The stopped service's "Stop" must not end this run a second time.
        try {
            unregisterReceiver(stopReceiver)
        } catch (e: Exception) {

        }
        // The service is stopped only after the receiver is gone.
        stopService(Intent(this, FloatingViewService::class.java))
        openTaskFinished()
    }

    /**
     * All four accessibility modes are turned off so the service does not keep acting once this
     * screen is gone.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(stopReceiver)
        } catch (e: Exception) {

        }
        PhoneCleanerAccessibilityService.setForceStopEnabled(false)
        PhoneCleanerAccessibilityService.setAppKillEnabled(false)
        PhoneCleanerAccessibilityService.setPerAppCleanEnabled(false)
        PhoneCleanerAccessibilityService.setCleanCacheEnabled(false)
        super.onDestroy()
    }

    /**
     * Receives the result of each getPackageSizeInfo call and adds apps to the shared list and
     * totals. UI changes are sent to the main thread with runOnUiThread.
     */
    private inner class StatsObserver(
        private val pInfo: ApplicationInfo,
        private val pm: PackageManager
    ) : IPackageStatsObserver.Stub() {

        override fun onGetStatsCompleted(pStats: PackageStats, succeeded: Boolean) {
            // Only the internal cache is checked against the threshold, but the stored size adds
            // the external cache. For example, 2 MB internal plus 1 MB external is listed as 3 MB.
            // Exactly 1 MiB internal plus 5 MB external is not listed.
            if (pStats.cacheSize > minCacheSize) {
                val junkModel = JunkModel(pInfo.loadLabel(pm).toString(),
                    pInfo.packageName, (pStats.cacheSize + pStats.externalCacheSize).toString(),
                    true, null, pInfo.loadIcon(pm))
                totalCacheSize += pStats.cacheSize + pStats.externalCacheSize
                lstCacheApps.add(junkModel)
                runOnUiThread {
                    // The adapter is only created once scanning has finished
                    if (::itemShowAdapter.isInitialized) {
                        itemShowAdapter.notifyDataSetChanged()
                    }
                    // These views differ from tvPhoneSize and tvPhoneSizeFound, which the Oreo
                    // path updates.
                    findViewById<AppCompatTextView>(R.id.tvSize).text = formatBytes(totalCacheSize).split(" ")[0]
                    findViewById<AppCompatTextView>(R.id.tvSizeFound).text = formatBytes(totalCacheSize).split(" ")[1]
                }

            }
        }
    }
}
