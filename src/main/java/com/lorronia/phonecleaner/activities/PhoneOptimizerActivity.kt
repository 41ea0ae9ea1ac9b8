/*
 * Scans the installed apps on a background coroutine and lists every non-system app that is not in
 * the stopped state, with its size, so the user can choose which ones to close. Once the
 * accessibility service is enabled, startOptimization queues the selected apps in selectedApps,
 * starts FloatingViewService and opens the first app's system details page. Each later
 * "PhoneCleaner.forceStop" broadcast makes stopReceiver open the next page, and appIndex moves
 * forward by one each time. A "Stop" broadcast, or reaching the end of the queue, starts a
 * 1.5-second timer that stops the service and opens TaskFinishedActivity. A home or recents press
 * sets CleanerState.isRunning, which stops the chain.
 */
package com.lorronia.phonecleaner.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import adapters.JunkAdapter
import app.contract.ItemSelectionChangeListener
import app.contract.ResultCallback
import app.ads.HomeWatcher
import app.logging.AnalyticsLogger
import app.util.CleanerState
import app.util.calculatePercent
import app.util.dismissIfShowing
import app.util.getAppSize
import app.util.isAccessibilityServiceEnabled
import app.util.isServiceRunning
import app.util.AdUtils
import app.util.PermissionHelper
import app.util.showQuitPermissionDialog

import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.JunkModel
import com.lorronia.phonecleaner.services.FloatingViewService
import com.lorronia.phonecleaner.services.PhoneCleanerAccessibilityService

import kotlinx.android.synthetic.main.activity_cpucooler.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneOptimizerActivity : BaseActivity(), ResultCallback, View.OnClickListener,
    ItemSelectionChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set by fetchApps, which init calls from onCreate, so cancelPhoneOptimizerJob can find it
     * initialised when back is pressed.
     */
    private lateinit var phoneOptimizerJob: Job
    private var homeWatcher: HomeWatcher? = null
    /**
     * Index in selectedApps of the next app to open. openAppSettings advances it after launching,
     * so after the first page it is 1.
     */
    private var appIndex = 0
    /**
     * Read from the launch extras. When true, leaving the screen skips the interstitial ad.
     */
    private var fromResultScreen = false
    /**
     * Every app found by the scan, filled from the IO coroutine. The per-item isSelected flags
     * hold the user's selection.
     */
    lateinit var lstForceApps: ArrayList<JunkModel>
    var junkAdapter: JunkAdapter? = null
    /**
     * Number of packages examined so far. It drives lpProgress, whose max is the package count.
     */
    private var progressCount = 0
    /**
     * Stays true while the scan runs, so back asks for confirmation and rlProgressView cannot
     * start a run. fetchApps sets it false once the list is shown.
     */
    private var showExitDialog = true
    /**
     * During the scan it counts each listed app. After that the item toggle and the select-all
     * checkbox change it.
     */
    private var selectedCount = 0
    /**
     * Running sum of getAppSize over the listed apps, added to in fetchApps.
     */
    private var totalSize = 0L
    /**
     * Recomputed from the selected apps each time a run starts, then passed, formatted, to the
     * finished screen.
     */
    private var selectedSize = 0L
    /**
     * The queue that openAppSettings walks through by appIndex.
     */
    private val selectedApps = ArrayList<JunkModel>()

    // Moves on to the next selected app's settings page, or finishes once all were handled
    private val stopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // With three queued apps, the first page is opened by startOptimization (appIndex 1), and
        // two broadcasts open indexes 1 and 2. The next broadcast sees appIndex 3 equal to the
        // size and falls to the last branch, which finishes.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "Stop") {
                AnalyticsLogger.log("count", "$appIndex")
                startFinishTimer()
            } else if (appIndex != selectedApps.size && !CleanerState.isRunning) {
                if (!CleanerState.isRunning) {
                    AnalyticsLogger.log("count", "$appIndex")
                    openAppSettings()
                }
            } else if (appIndex != 0 && selectedApps.size != 0) {
                AnalyticsLogger.log("count", "$appIndex")
                startFinishTimer()
            }
        }
    }

    /**
     * Requires appIndex < selectedApps.size. The receiver checks this before calling, and
     * startOptimization calls it right after filling the queue.
     */
    private fun openAppSettings() {
        // Sets the force-stopping flag on the accessibility service; onDestroy sets it back to
        // false.
        PhoneCleanerAccessibilityService.setForceStopping(true)
        val settingActionName = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val intentApps = Intent(settingActionName)
        AnalyticsLogger.log("count", "$appIndex")
        // filePath is used as the package name in a "package:" URI, which is the form
        // ACTION_APPLICATION_DETAILS_SETTINGS expects.
        intentApps.data = Uri.fromParts("package", selectedApps[appIndex].filePath, null)
        intentApps.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        // With NO_HISTORY the settings page does not stay on the back stack once the user leaves
        // it, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        intentApps.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intentApps.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivityForResult(intentApps, 100)
        // Stores the index of the page just opened under "count", before the increment.
        AppPref.getInstance().setValue("count", appIndex)
        appIndex += 1
    }

    private fun initAds() {
        AdUtils.loadBannerAd(this, rlAds)
        AdUtils.loadInterstitialAd(this)
    }

    /**
     * Runs on Dispatchers.IO. It hops to Main for every package to move the progress views, then
     * switches the screen from scanning to the app list in one final Main block.
     */
    private fun fetchApps() {
        lstForceApps = ArrayList()
        this.phoneOptimizerJob = lifecycleScope.launch(Dispatchers.IO) {
            val packages: List<ApplicationInfo> =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            withContext(Main) {
                // The bar's max equals the package count, so setting progress to progressCount
                // fills it in step with the scan.
                lpProgress.max = packages.size
            }
            for (i in packages.indices) {
                progressCount++
                withContext(Main) {
                    lpProgress.progress = progressCount
                    // The value from calculatePercent is divided by 100 before it is used as the
                    // animation progress.
                    lav1.progress = (calculatePercent(progressCount, packages.size)/100).toFloat()
                    lav2.progress = (calculatePercent(progressCount, packages.size)/100).toFloat()
                }
                val packageInfo = packages[i]
                // Skip stopped apps, system apps and this app itself
                val notStopped =
                    packageInfo.flags and ApplicationInfo.FLAG_STOPPED != ApplicationInfo.FLAG_STOPPED
                val nonSystemApp = packageInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0
                if (notStopped && nonSystemApp && applicationContext.packageName != packageInfo.packageName) {
                    // Sizes are read one package at a time on the IO thread, so large app counts
                    // lengthen the scan.
                    val appSize = getAppSize(this@PhoneOptimizerActivity, packageInfo.packageName)
                    totalSize += appSize
                    val junkModel = JunkModel(
                        packageInfo.loadLabel(packageManager).toString(),
                        packageInfo.packageName,
                        formatBytes(appSize),
                        true,
                        null,
                        packageInfo.loadIcon(packageManager)
                    )
                    selectedCount++
                    runOnUiThread {
                        tvPhoneSize.text = selectedCount.toString()
                    }
                    lstForceApps.add(junkModel)
                }
            }
            // Clears showExitDialog, plays the "second" transition to its end and builds the
            // adapter. With an empty list it goes straight to the finished screen.
            withContext(Main) {
                setJunkListLayout()
                showExitDialog = false
                mlOuter.setTransition(R.id.second)
                dismissIfShowing()
                mlOuter.transitionToEnd()
                if (lstForceApps.isEmpty()) openTaskFinishedScreen()
                // The motion listener builds an adapter only if none has been set, so this one is
                // normally kept.
                junkAdapter = JunkAdapter(lstForceApps, true, this@PhoneOptimizerActivity)
                rvJunkFiles.adapter = junkAdapter
                tvProgressText.text=getString(R.string.boost)
                cbDeleteSelection.isVisible=true
            }
        }
    }


    /**
     * Without extras, fromResultScreen keeps its default of false.
     */
    private fun readExtras() {
        val bundle = intent.extras
        bundle?.let {
            fromResultScreen = it.getBoolean("fromResultScreen")
        }
    }


    /**
     * The 100 ms ticks do nothing. The timer only gives a 1.5-second pause before the finish steps
     * run.
     */
    private fun startFinishTimer() {
        object : CountDownTimer(1500, 100) {
            override fun onTick(l: Long) {

            }

            override fun onFinish() {
                // The stopped service's "Stop" must not end this run a second time.
                try {
                    unregisterReceiver(stopReceiver)
                } catch (ignored: Exception) {
                }
                // Removes the floating view before the result screen appears.
                stopService(Intent(this@PhoneOptimizerActivity, FloatingViewService::class.java))
                openTaskFinishedScreen()
            }
        }.start()

    }




    /**
     * Both handlers set CleanerState.isRunning, so stopReceiver opens no further settings pages.
     * They then leave the screen and stop watching, and any exception is printed.
     */
    private fun initHomeWatcher() {
        homeWatcher = HomeWatcher(this)
        homeWatcher.let {
            it?.setOnHomePressedListener(object : HomeWatcher.OnHomePressedListener {
                override fun onRecentAppsPressed() {
                    CleanerState.isRunning = true
                    try {
                        finishAndStopService()
                        homeWatcher?.stopWatch()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onHomePressed() {
                    CleanerState.isRunning = true
                    try {
                        finishAndStopService()
                        homeWatcher?.stopWatch()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }

    }


    /**
     * The action string tells FloatingViewService which view to show.
     */
    private fun showFloatingView() {
        val intent = Intent(this, FloatingViewService::class.java)
        intent.action = "visiblePhoneOptimizeViewInService"
        startService(intent)

    }

    /**
     * Alpha 0 hides the checkboxes but keeps their space in the layout until setJunkListLayout
     * removes them.
     */
    private fun hideCheckboxes() {
        cbComplete1.alpha = 0f
        cbComplete2.alpha = 0f
    }


    /**
     * Removes the scanning icons, texts and animations and shows the list in their place.
     */
    private fun setJunkListLayout() {
        tvText1.isGone = true
        tvText2.isGone = true
        ivIcon2.isGone = true
        ivIcon1.isGone = true
        rvJunkFiles.isVisible = true
        lavCpu.alpha = 0f
        lav1.isGone = true
        cbComplete1.isGone = true
        cbComplete2.isGone = true
        lav2.isGone = true
        lavCpu.isGone = true
    }


    private fun openTaskFinishedScreen() {
        val intentTaskFinished = Intent(this, TaskFinishedActivity::class.java)
        // Sends CleanerState.typeImages under the sender key and the formatted selectedSize under
        // the size key.
        intentTaskFinished.putExtra(CleanerState.senderKey, CleanerState.typeImages)
        intentTaskFinished.putExtra(CleanerState.sizeSortKey, formatBytes(selectedSize))
        navigateToDifferentScreen(intentTaskFinished, animationLeftToRight = true)
    }


    /**
     * Without accessibility access it only shows a dialog. "Allow" opens the accessibility
     * settings with request code 12, and onActivityResult calls this method again; "skip" does
     * nothing.
     */
    private fun startOptimization() {
        if (!isAccessibilityServiceEnabled(this)) {
            val dialogTitle = getString(R.string.accessibility)
            val dialogMessage = getString(R.string.phone_optimize_msg)
            PermissionHelper.showPermissionDialog(
                activity = this,
                requestMessage = dialogTitle,
                purposeMessage = dialogMessage,
                allowListener = {
                    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    startActivityForResult(intent, 12)
                },
                skipListener = {
                }
            )

        } else {

            try {
                // Starts watching so that a home or recents press during the run stops it.
                homeWatcher?.startWatch()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Clears an interruption left over from an earlier run.
            CleanerState.isRunning = false
            appIndex = 0
            // A run started again on this screen queues and counts each app once.
            selectedApps.clear()
            selectedSize = 0L
            val builder = StringBuilder()
            // Builds a comma-joined package list with a trailing comma, e.g. two selected apps a.b
            // and c.d give "a.b,c.d,".
            for (i in 0 until lstForceApps.size) {
                if (lstForceApps[i].isSelected) {
                    selectedApps.add(lstForceApps[i])
                    selectedSize += getAppSize(this, lstForceApps[i].filePath)
                    builder.append(lstForceApps[i].filePath).append(",")
                }
            }
            if (lstForceApps.isEmpty()) {
                showToast(getString(R.string.no_app_selected), true)
                return
            }
            // The list is stored under the key held in the pref_app_seleted string resource.
            AppPref.getInstance()
                .setValue(this@PhoneOptimizerActivity.getString(R.string.pref_app_seleted),
                    builder.toString())
            appIndex = 0
            AppPref.getInstance().setValue("count", 0)
            // Starts the floating service only if it is not already running, so a repeated run
            // does not start it twice.
            if (!isServiceRunning(FloatingViewService::class.java)) showFloatingView()
            // Only the first page opens here. The rest are opened by stopReceiver.
            openAppSettings()
        }
    }


    /**
     * "PhoneCleaner.forceStop" moves to the next app, and "Stop" ends the run.
     */
    private fun registerStopReceiver() {
        val filter = IntentFilter()
        filter.addAction("PhoneCleaner.forceStop")
        filter.addAction("Stop")
        registerReceiver(stopReceiver, filter)
    }

    private fun setClickListeners() {
        rlProgressView.setOnClickListener(this)
        ivEnd.setOnClickListener(this)
        cbDeleteSelection.setOnCheckedChangeListener(this)
    }

    private fun setupGradient() {
        // All eight corner values are 500f.
        gradient.setCorners(floatArrayOf(500f, 500f, 500f, 500f, 500f, 500f, 500f, 500f))
        gradient.setShouldCurve(true)
        mlJunkInfo.background = AppCompatResources.getDrawable(this, R.drawable.drawable_duplcate_resource)
    }


    /**
     * When the transition reaches R.id.last, the list, header and select-all checkbox fade in
     * after 200 ms.
     */
    private fun setupMotionListener() {
        mlOuter.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionStarted(
                motionLayout: MotionLayout?,
                startId: Int,
                endId: Int,
            ) {
            }

            override fun onTransitionChange(
                motionLayout: MotionLayout?,
                startId: Int,
                endId: Int,
                progress: Float,
            ) {
            }

            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                if (R.id.last == currentId) {
                    Handler(Looper.getMainLooper())
                        .postDelayed({
                            tvCpuApps.alpha = 1f
                            tvCpuApps.text = getString(R.string.app_apps)
                            rvJunkFiles.alpha = 1f
                            cbDeleteSelection.alpha = 1f
                        }, 200)
                    // A fallback for the case where the transition completes before fetchApps has
                    // set the adapter.
                    if (rvJunkFiles.adapter == null) {
                        junkAdapter = JunkAdapter(lstForceApps, true, this@PhoneOptimizerActivity)
                        rvJunkFiles.adapter = junkAdapter
                    }
                }
            }

            override fun onTransitionTrigger(
                motionLayout: MotionLayout?,
                triggerId: Int,
                positive: Boolean,
                progress: Float,
            ) {
            }

        })
    }

    /**
     * Sets the starting counter, the texts and the main animation before the scan updates them.
     */
    private fun setupJunkInfoTexts() {
        tvPhoneSize.text = getString(R.string.zero)
        llPhoneOptimizer.isVisible = true
        tvPhoneSizeFound.text = getString(R.string.running_apps)
        lavCpu.setAnimation(getString(R.string.phone_optimizer_main))

        ivIcon1.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_systemapps))
        ivIcon2.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_nonsystemapps))
        tvText1.text = getString(R.string.system_apps)
        tvText2.text = getString(R.string.third_party_apps)
    }


    private fun setupToolbar() {
        ivEnd.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_backarrow))
        ivEnd.isVisible = true
        tvToolbarTitle.text = getString(R.string.phone_optimizer)
    }

    /**
     * Checking isActive avoids cancelling a job that has already completed.
     */
    fun cancelPhoneOptimizerJob() {
        if (phoneOptimizerJob.isActive) {
            phoneOptimizerJob.cancel()
        }
    }

    override fun getLayoutResId() = R.layout.activity_cpucooler

    override fun onDone() {
        initAds()
    }

    override fun getConsentCallback(): ResultCallback? = this


    /**
     * fetchApps is called last, so the listeners, receiver and views it updates are already set up
     * when the coroutine starts.
     */
    private fun init() {
        setupToolbar()
        readExtras()
        initAds()
        hideCheckboxes()
        setupMotionListener()
        initHomeWatcher()
        setClickListeners()
        registerStopReceiver()
        setupGradient()
        setupJunkInfoTexts()
        fetchApps()
    }

    /**
     * Flips one item, mirrors the new state on its checkbox and adjusts selectedCount. The
     * select-all checkbox is then updated with its listener removed, so onCheckedChanged does not
     * reselect or clear every item. For example, with 5 apps all selected, unticking one leaves 4
     * and quietly unticks select-all.
     */
    override fun onItemSelectionChanged(
        position: Int,
        cbDelete: AppCompatCheckBox,
        isFromExpandedView: Boolean,
    ) {
        lstForceApps[position].isSelected = !lstForceApps[position].isSelected
        cbDelete.isChecked = lstForceApps[position].isSelected
        if (lstForceApps[position].isSelected) selectedCount += 1 else selectedCount -= 1

        // The bar shows full while anything is selected and empty otherwise.
        if (selectedCount == 0) {
            lpProgress.progress = 0
        }else{
            lpProgress.progress = lpProgress.max

        }
         if (selectedCount == lstForceApps.size) {
            cbDeleteSelection.setOnCheckedChangeListener(null)
            cbDeleteSelection.isChecked = true
            cbDeleteSelection.setOnCheckedChangeListener(this)
        } else {
            cbDeleteSelection.setOnCheckedChangeListener(null)
            cbDeleteSelection.isChecked = false
            cbDeleteSelection.setOnCheckedChangeListener(this)

        }
    }

    /**
     * Empties the queue, then leaves the screen through onBackPressed. That path shows the exit
     * dialog instead if showExitDialog is still true. The floating service is stopped one second
     * later.
     */
    fun finishAndStopService() {
        selectedApps.clear()
        onBackPressed()
        Handler().postDelayed({
            stopService(Intent(this, FloatingViewService::class.java))
        }, 1000)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // isExternalScreenOpen belongs to BaseActivity and is reset whenever a launched screen
        // returns.
        isExternalScreenOpen = false
        if (requestCode == 12) {
            // Any earlier watch is stopped before the run, which starts its own.
            try {
                homeWatcher!!.stopWatch()
            } catch (ignored: Exception) {
            }
            // Runs whatever result came back. startOptimization checks the accessibility service
            // again and shows the dialog once more if it is still disabled.
            startOptimization()
        }
    }

    /**
     * While scanning, back asks for confirmation, and "yes" cancels the scan and finishes. After
     * the scan it cancels the job and leaves at once. In both cases the ad is skipped when the
     * screen came from the result screen.
     */
    override fun onBackPressed() {
        if (showExitDialog) {
            val dialogTitle = getString(R.string.phone_optimizer)
            val dialogMessage = getString(R.string.do_you_want_to_exit)
            showQuitPermissionDialog(
                title = dialogTitle,
                subtitle = dialogMessage,
                yesListener = {
                    dismissIfShowing()
                    cancelPhoneOptimizerJob()
                    finish()
                    if (!fromResultScreen) {
                        AdUtils.showInterstitialAd(this@PhoneOptimizerActivity)
                    }
                }
            )
        } else {
            cancelPhoneOptimizerJob()
            if (!fromResultScreen) {
                AdUtils.showInterstitialAd(this@PhoneOptimizerActivity)
            }
            super.onBackPressed()
        }
    }

    /**
     * Selects or clears every app, sets selectedCount and the bar to match, and redraws the whole
     * list.
     */
    override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            for (i in lstForceApps) {
                i.isSelected = true
            }
            selectedCount = lstForceApps.size
            if (selectedCount==0) {
                lpProgress.progress =0; } else {
                lpProgress.progress = lpProgress.max
            }
            selectedCount = lstForceApps.size
            junkAdapter?.notifyDataSetChanged()
        } else {
            for (i in lstForceApps) {
                i.isSelected = false
            }
            selectedCount = 0

            if (selectedCount==0) {
                lpProgress.progress =0; } else {
                lpProgress.progress = lpProgress.max
            }
            junkAdapter?.notifyDataSetChanged()

        }
    }

    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.rlProgressView -> {
                // A run starts only after the scan has finished and while at least one app is
                // selected.
                if (!showExitDialog && selectedCount != 0) startOptimization()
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

    override fun onDestroy() {
        super.onDestroy()
        // The finish timer may already have unregistered the receiver, and a second unregister
        // throws IllegalArgumentException, so the call is wrapped in a try block.
        try {
            unregisterReceiver(stopReceiver)
        } catch (ignored: Exception) {
        }
        homeWatcher?.stopWatch()
        // Turns off the flag that openAppSettings set on the accessibility service.
        PhoneCleanerAccessibilityService.setForceStopping(false)
    }
}
