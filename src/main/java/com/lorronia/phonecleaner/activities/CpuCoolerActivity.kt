package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import adapters.JunkAdapter
import app.contract.ItemSelectionChangeListener
import app.contract.ResultCallback
import app.util.AdUtils
import app.util.CleanerState
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.JunkModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the running user apps (not stopped, not system, not this app) and, on "Cool down", opens
 * ProcessingActivity in the CPU-cooler mode (typeApps).
 */
class CpuCoolerActivity : BaseActivity(), ResultCallback, View.OnClickListener,
    ItemSelectionChangeListener {

    private val runningApps = ArrayList<JunkModel>()
    private var fromResultScreen = false

    override fun getLayoutResId(): Int? = R.layout.activity_cpucooler

    override fun getConsentCallback(): ResultCallback = this

    override fun onDone() {
        loadAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromResultScreen = intent.getBooleanExtra("fromResultScreen", false)
        findViewById<Toolbar>(R.id.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.cpu_cooler)
        findViewById<AppCompatImageView>(R.id.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageResource(R.drawable.ic_backarrow)
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlProgressView).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvProgressText).text = getString(R.string.cool_down)
        loadAds()
        fetchRunningApps()
    }

    private fun loadAds() {
        AdUtils.loadBannerAd(this, findViewById(R.id.rlAds))
        AdUtils.loadInterstitialAd(this)
    }

    private fun fetchRunningApps() {
        lifecycleScope.launch(Dispatchers.IO) {
            for (info in packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                val notStopped = info.flags and ApplicationInfo.FLAG_STOPPED == 0
                val userApp = info.flags and ApplicationInfo.FLAG_SYSTEM == 0
                if (notStopped && userApp && packageName != info.packageName) {
                    // "cpu" as the size makes JunkAdapter leave the size field empty.
                    runningApps.add(JunkModel(info.loadLabel(packageManager).toString(), info.packageName,
                        "cpu", true, null, info.loadIcon(packageManager)))
                }
            }
            withContext(Dispatchers.Main) {
                val tvCpuApps = findViewById<AppCompatTextView>(R.id.tvCpuApps)
                tvCpuApps.text = "${runningApps.size} ${getString(R.string.apps)}"
                tvCpuApps.alpha = 1f
                val rvJunkFiles = findViewById<RecyclerView>(R.id.rvJunkFiles)
                rvJunkFiles.adapter = JunkAdapter(runningApps, true, this@CpuCoolerActivity)
                rvJunkFiles.alpha = 1f
                rvJunkFiles.visibility = View.VISIBLE
            }
        }
    }

    override fun onItemSelectionChanged(position: Int, checkBox: AppCompatCheckBox, isSelected: Boolean) {
        runningApps[position].isSelected = !runningApps[position].isSelected
        checkBox.isChecked = runningApps[position].isSelected
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.rlProgressView -> {
                val intent = Intent(this, ProcessingActivity::class.java)
                intent.putExtra(CleanerState.senderKey, CleanerState.typeApps)
                navigateToDifferentScreen(intent, animationLeftToRight = true)
            }
        }
    }

    override fun onBackPressed() {
        if (!fromResultScreen) AdUtils.showInterstitialAd(this)
        super.onBackPressed()
    }
}
