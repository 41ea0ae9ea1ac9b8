package com.lorronia.phonecleaner.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.contract.ResultCallback
import app.logging.AnalyticsLogger
import app.util.CleanerState
import com.lorronia.phonecleaner.R

/**
 * Launcher screen: shows the logo for a second, then opens the home screen.
 */
class SplashActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun getLayoutResId(): Int? = R.layout.activity_splash

    override fun getConsentCallback(): ResultCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(CleanerState.launchedFromNotifKey, false)) {
            AnalyticsLogger.logEvent(CleanerState.launchedFromNotifKey, "true")
        }
        handler.postDelayed({
            navigateToDifferentScreen(Intent(this, MainActivity::class.java), animationLeftToRight = true)
        }, 1000)
    }

    // Leaving the splash screen before its second is up opens nothing
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
