/*
 * Background job that posts one reminder notification, titled with the app name and opening the
 * splash intent. It skips the notification when the REMOVE_ADS_KEY preference is true, and a
 * missing key counts as false. NotificationWorkStart schedules it to run every 12 hours.
 */
package com.lorronia.phonecleaner.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.createSplashIntent
import app.util.showNotification
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.R

class NotificationWorkManager(val context: Context, workerParams: WorkerParameters) :
    Worker(
        context,
        workerParams
    ) {
    override fun doWork(): Result {
        // The channel id is built from the package name, so every run posts to the same channel.
        val channelId = context.packageName + "ANDROID"
        val splashIntent = context.createSplashIntent()
        val notificationTitle = context.resources.getString(R.string.app_name)
        val description = context.resources.getString(R.string.notification_description)
        val sharedPref = AppPref.getInstance().sharedPreferences
        val isAdRemoved = sharedPref.getBoolean("REMOVE_ADS_KEY", false)
        if (!isAdRemoved) {
            // One fixed notification id, so each reminder replaces the one before it.
            context.showNotification(
                channelId,
                1,
                notificationTitle,
                description,
                splashIntent
            )
        }
        // Success is reported whether or not a notification was shown, so WorkManager does not
        // retry the run.
        return Result.success()
    }
}
