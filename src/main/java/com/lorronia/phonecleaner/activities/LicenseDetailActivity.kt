/*
 * Shows the app's license text in a WebView taken from HTML files under assets/license. init first
 * sets the toolbar title and a visible end icon that acts as back. It then gives the WebView
 * 20-pixel side margins, colours the status bar on API 21+, and finally loads the page. The screen
 * registers no consent callback.
 */
package com.lorronia.phonecleaner.activities

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.contract.ResultCallback
import com.lorronia.phonecleaner.R
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {

    private fun init() {
        setUpToolbar()
        // setMargins takes pixels, so the 20 here is not scaled by screen density.
        val params = findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(20, 0, 20, 0)
        findViewById<WebView>(R.id.wvAll)?.layoutParams = params
        // Window.statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        loadUrl()
    }

    private fun loadUrl() {
        val webView = findViewById<WebView>(R.id.wvAll)

        if (webView != null) {
            // Passing true clears the disk cache as well as memory, so edited asset pages are
            // reloaded fresh.
            webView.clearCache(true)
            webView.settings.builtInZoomControls = true
            // The value is a percentage of the page scale; wide view port and overview mode let
            // the page be zoomed out to fit the width.
            webView.setInitialScale(2)
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true

            try {
                // Each matching loadUrl call replaces the page before it, so when several .html
                // files exist, the one listed last is the one shown. An empty folder loads
                // nothing, and an IOException is only printed.
                assets.list("license")!!.forEach { file ->
                    if (!TextUtils.isEmpty(file) && file.endsWith(".html")) {
                        webView.loadUrl("file:///android_asset/license/$file")
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.license_credits)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        // The end icon gives the toolbar a close action that runs the normal back behaviour.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun getConsentCallback(): ResultCallback? {
        return null
    }

    override fun getLayoutResId(): Int? {
        return R.layout.comman_activity_webview_all
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
