/*
 * Detects the app moving to the background and back, then notifies a ForegroundCallback. A
 * UI-hidden or complete memory trim fires onEnterBackground and stores IS_APP_IN_BG as true in
 * AppPref. The next resumed activity reads that flag, fires onEnterForeground and clears it. The
 * persisted flag is the only state linking the two halves, so the tracker works only when
 * registered for both memory and activity lifecycle events.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import com.common.module.storage.AppPref

class AppForegroundTracker(private val mainAppCallBackEvent: ForegroundCallback) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    override fun onTrimMemory(level: Int) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            mainAppCallBackEvent.onEnterBackground()
            AppPref.getInstance().setValue("IS_APP_IN_BG",true)
        }
    }

    /* Other ComponentCallbacks2 methods */
    override fun onConfigurationChanged(config: Configuration) {}
    override fun onLowMemory() {}


    /* ActivityLifecycleCallbacks methods */
    override fun onActivityCreated(a: Activity, s: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityResumed(a: Activity) {
        val isAppInBg = AppPref.getInstance().sharedPreferences.getBoolean("IS_APP_IN_BG", false)

        // The flag defaults to false, so a resume with no earlier trim fires nothing.
        if(isAppInBg ){
            mainAppCallBackEvent.onEnterForeground()
            AppPref.getInstance().setValue("IS_APP_IN_BG",false)
        }
    }

    override fun onActivityPaused(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
