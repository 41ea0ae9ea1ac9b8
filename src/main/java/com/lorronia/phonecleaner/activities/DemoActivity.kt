/*
 * Shows a promotion screen whose content comes from a JSON data file that DataFileHelper reads and
 * Gson parses into an AdDataResponse. Its changeStatus supplies the logo, the description and the
 * button labels. Tapping tvNavigate opens that entry's playStoreUrl in a viewer, and tapping
 * tvSkip moves on to MainActivity and closes this screen. Back exits the whole task through
 * finishAffinity rather than returning to an earlier screen. The parsed response is kept in a
 * lateinit field set in init, so onClick depends on init having run during onCreate.
 */
package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.contract.ResultCallback
import app.util.DataFileHelper
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.R.id as ViewIds

class DemoActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned only in init; reading it before init runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adDataResponse: AdDataResponse

    private fun init() {
        adDataResponse =
            Gson().fromJson(DataFileHelper.readDataFile(this@DemoActivity), AdDataResponse::class.java)
        // changeStatus may be null, so every read goes through it?. and a null changeStatus leaves
        // the texts null and gives Glide a null model.
        adDataResponse.changeStatus.let {
            try {
                Glide.with(this@DemoActivity)
                    .load(it?.appLogo)
                    .into(findViewById<AppCompatImageView>(ViewIds.ivLogo)!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            findViewById<AppCompatTextView>(ViewIds.tvDescription)?.text = it?.description

            // "##" separates the name from the button label
            val buttonText = it?.buttonText?.split("##".toRegex())
                ?.dropLastWhile { part -> part.isEmpty() }
                ?.toTypedArray()
            // Only exactly two parts fill both views, e.g. "Name##Open" gives ["Name","Open"].
            // "Open" gives one part, and "Name##" also ends with one part because the empty tail
            // is dropped. Both of those fall to the else branch, which shows the raw text, so
            // "Name##" appears with its separator.
            if (buttonText != null && buttonText.size == 2) {
                findViewById<AppCompatTextView>(ViewIds.tvName)?.text = buttonText[0]
                findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = buttonText[1]
            } else {
                findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = it?.buttonText
            }
        }
        setClickListeners()

    }

    override fun onBackPressed() {
        // Closes this activity and the ones below it that share its affinity, so back leaves the
        // app flow.
        finishAffinity()
    }

    private fun openUrl(url: String?) {
        // A null URL does nothing, so the button is silent when no link is configured.
        if (url != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Marks the launch with comeFromDemo = true; the finish call below removes this screen, so
        // back from MainActivity does not return here.
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        finish()

    }

    override fun onClick(view: View?) {
        // Both views share this one listener, and any other id is ignored.
        when (view?.id) {
            R.id.tvNavigate -> openUrl(adDataResponse.changeStatus?.playStoreUrl)
            R.id.tvSkip -> openMainActivity()
        }

    }

    override fun getConsentCallback(): ResultCallback? {
        return null
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_demo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun setClickListeners() {
        findViewById<AppCompatTextView>(ViewIds.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvSkip).setOnClickListener(this)
    }
}
