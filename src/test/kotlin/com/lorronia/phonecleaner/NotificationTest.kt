/*
 * Tests the reminder and push notifications. Opening MainActivity enqueues NotificationWorkStart,
 * delayed until the next 09:00 or 21:00 window. Running that work enqueues the unique 12-hourly
 * NotificationWorkManager work, which posts a notification that opens SplashActivity. Push
 * messages go through FCMIntentService, and for both paths the stored REMOVE_ADS_KEY flag stops
 * anything from posting. WorkManager persists across tests, so setUp cancels all work and waits
 * for the cancellation before each test.
 */
package com.lorronia.phonecleaner

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import app.util.CleanerState
import app.util.getMinutesUntilWindow
import com.common.module.storage.AppPref
import com.google.firebase.messaging.RemoteMessage
import com.lorronia.phonecleaner.activities.MainActivity
import com.lorronia.phonecleaner.activities.SplashActivity
import com.lorronia.phonecleaner.notification.push.service.FCMIntentService
import com.lorronia.phonecleaner.notification.workmanager.NotificationWorkManager
import com.lorronia.phonecleaner.notification.workmanager.NotificationWorkStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs

/** The twice-daily reminder that home schedules, and pushes. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * Getters, so every read fetches the current application and the current list of posted
     * notifications.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        TestSupport.startProviders()
        WorkManager.getInstance(app).cancelAllWork().result.get() // WorkManager lives on for the whole test run
    }

    /** Lets the main looper and WorkManager's threads run until [done] holds (a few seconds at most). */
    private fun waitFor(done: () -> Boolean): Boolean {
        // Polls about every 40 ms (20 ms idle plus 20 ms sleep) for up to 5 seconds, then returns
        // a last check of done().
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!done() && System.nanoTime() < end) { TestSupport.idle(20); Thread.sleep(20) }
        return done()
    }

    private fun assertOpensSplash(n: Notification, fromReminder: Boolean) {
        // The PendingIntent shadow gives back the intent the notification will fire.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, open.component!!.className)
        assertEquals(fromReminder, open.getBooleanExtra(CleanerState.launchedFromNotifKey, false))
    }

    @Test
    fun homeSchedulesTheReminderThatOpensTheSplashScreen() {
        // Online: the reminder waits for a validated connection
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as validated, so work that requires a connection can run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val wm = WorkManager.getInstance(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Exactly one enqueued request must carry the NotificationWorkStart class name as its tag.
        val start = wm.getWorkInfosByTag(NotificationWorkStart::class.java.name).get().single { it.state == WorkInfo.State.ENQUEUED }

        // It waits for the next window (09:00 or 21:00); then WorkManager starts it, as its schedulers do
        val impl = WorkManagerImpl.getInstance(app)
        var delay = 0L
        // join() makes sure delay is set before the assertion reads it.
        thread { delay = impl.workDatabase.workSpecDao().getWorkSpec(start.id.toString())!!.initialDelay }.join() // not on main
        // Allows a 60 s tolerance, because the expected minutes are computed a moment later than
        // the delay and in whole minutes.
        assertTrue(abs(delay - TimeUnit.MINUTES.toMillis(getMinutesUntilWindow())) <= 60_000)
        // Starts generation 0 of the request directly instead of waiting out its delay.
        impl.startWork(StartStopToken(WorkGenerationalId(start.id.toString(), 0)))
        // It schedules the 12-hourly reminder, which posts at once
        assertTrue(waitFor { posted.isNotEmpty() })
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(start.id).get()!!.state)
        // Exactly one unfinished instance of the unique reminder work remains scheduled.
        assertEquals(1, wm.getWorkInfosForUniqueWork(NotificationWorkManager::class.java.name).get().count { !it.state.isFinished })
        val n = posted.single()
        // Reminders use the channel id made of the package name plus "ANDROID".
        assertEquals(app.packageName + "ANDROID", n.channelId)
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_description), n.extras.getString(Notification.EXTRA_TEXT))
        assertOpensSplash(n, fromReminder = true)

        // Once ads are removed the reminder posts nothing
        app.getSystemService(NotificationManager::class.java).cancelAll()
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        // A one-time run of the reminder worker itself, to check it posts nothing once the flag is
        // set.
        val again = OneTimeWorkRequest.from(NotificationWorkManager::class.java)
        wm.enqueue(again).result.get()
        assertTrue(waitFor { wm.getWorkInfoById(again.id).get()!!.state == WorkInfo.State.SUCCEEDED })
        assertTrue(posted.isEmpty())
    }

    @Test
    fun pushPostsANotificationThatOpensTheSplashScreen() {
        val service = Robolectric.buildService(FCMIntentService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("t", "b")))
        val n = posted.single()
        // Pushes use the channel id made of the package name plus "PUSH", and take their title and
        // body from the message.
        assertEquals(app.packageName + "PUSH", n.channelId)
        assertEquals("t", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("b", n.extras.getString(Notification.EXTRA_TEXT))
        assertOpensSplash(n, fromReminder = false)

        app.getSystemService(NotificationManager::class.java).cancelAll()
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("t", "b")))
        // Same service, same message: with the flag set, nothing is posted.
        assertTrue(posted.isEmpty())
    }
}
