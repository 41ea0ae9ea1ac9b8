/*
 * One-shot job that registers the periodic reminder. It enqueues NotificationWorkManager to repeat
 * every 12 hours, tagged and uniquely named with that worker's class name, and then reports
 * success.
 */
package com.lorronia.phonecleaner.notification.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorkStart(context: Context, workerParams: WorkerParameters) :
    Worker(
        context,
        workerParams
    ) {
    override fun doWork(): Result {
        // Each periodic run waits until the device has a connected network.
        val constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val notificationRequest = PeriodicWorkRequest.Builder(
            NotificationWorkManager::class.java,
            12,
            TimeUnit.HOURS
        ).addTag(NotificationWorkManager::class.java.name).setConstraints(constraints).build()
        // With KEEP, a periodic request already enqueued under this name stays in place with its
        // existing timing, and this new request is dropped, so running this job again does not
        // reset the schedule.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            NotificationWorkManager::class.java.name,
            ExistingPeriodicWorkPolicy.KEEP, notificationRequest
        )
        return Result.success()
    }
}
