package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.contract.CompletionListener
import app.contract.ResultCallback
import app.util.CleanerState
import app.util.openPlayStore
import app.util.shareApp
import app.util.showRateUsDialog
import com.lorronia.phonecleaner.R

/**
 * Settings: rate, share, privacy policy and licences.
 */
class SettingActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutResId(): Int? = R.layout.activity_setting

    override fun getConsentCallback(): ResultCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llRate).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llShare).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llPrivacy).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llLicense).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llRate -> showRateUsDialog { openPlayStore() }
            R.id.llShare -> shareApp(getString(R.string.app_name))
            // The privacy policy URL comes with the consent texts from the server
            R.id.llPrivacy -> fetchPrivacyConsent(object : CompletionListener {
                override fun onComplete() {
                    CleanerState.consent?.let { if (it.data?.account?.urlPp != null) saveConsent(it) }
                }
            })
            R.id.llLicense -> navigateToDifferentScreen(Intent(this, LicenseDetailActivity::class.java))
        }
    }
}
