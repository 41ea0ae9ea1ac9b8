package com.lorronia.phonecleaner.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.main.core.helpers.util.createSplashIntent
import app.main.core.helpers.util.showNotification
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.application.BaseApplication

class NotificationWorkManager(val context: Context, workerParams: WorkerParameters) :
    Worker(
        context,
        workerParams
    ) {
    /**
     * Shows the reminder notification unless ads were removed, and reports success either way, so
     * a skipped run is never retried.
     */
    override fun doWork(): Result {
        val channelId = context.packageName + "ANDROID"
        val splashIntent = createSplashIntent(context)
        val notificationTitle = context.resources.getString(R.string.app_name)
        val description = context.resources.getString(R.string.notification_description)
        val sharedPref = AppPref.getInstance().sharedPreferences
        // A missing key reads as false, so the notification shows until the flag is stored as
        // true.
        val isAdRemoved = sharedPref.getBoolean("REMOVE_ADS_KEY", false)
        if (!isAdRemoved) {
            // The application object must be a BaseApplication, or this cast throws and the run
            // fails.
            showNotification(
                context,
                channelId,
                (applicationContext as BaseApplication).getNotificationIcon(),
                notificationTitle,
                description,
                splashIntent
            )
        }
        return Result.success()
    }
}
