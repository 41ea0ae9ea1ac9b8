package com.lorronia.phonecleaner.application

import android.app.Application
import android.content.Context
import app.lifecycle.AppForegroundTracker
import app.lifecycle.AppOpenAdManager
import app.lifecycle.ForegroundCallback
import app.util.isInstalledFromStore
import app.util.saveScreenSize
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.activities.BaseActivity

class BaseApplication : Application(), ForegroundCallback {

    class AppState(val application: BaseApplication) {
        var isInBackground = false
    }

    companion object {
        lateinit var appState: AppState
        lateinit var appContext: Context

        fun isSplashEnabled(): Boolean = true
    }

    fun getNotificationIcon(): Int = R.mipmap.ic_launcher_round

    override fun onCreate() {
        super.onCreate()
        appContext = this
        appState = AppState(this)
        AppPref.init(this)
        saveScreenSize()
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isInstalledFromStore())
        // Registers itself for the activity callbacks
        AppOpenAdManager.getInstance(this)
        val foregroundTracker = AppForegroundTracker(this)
        registerActivityLifecycleCallbacks(foregroundTracker)
        registerComponentCallbacks(foregroundTracker)
    }

    // Leaving the app arms the app-open ad for the next resume, unless the app itself opened an
    // outside screen (settings) that returns to it
    override fun onEnterBackground() {
        if (!BaseActivity.isExternalScreenOpen) BaseActivity.setPending(true)
    }

    override fun onEnterForeground() {}
}
