/*
 * Tests PhoneOptimizerActivity. It lists running user apps with their APK sizes, and when a boost
 * starts it shows the optimizer animation as an overlay through FloatingViewService. It then opens
 * each queued app's details settings screen so the accessibility service presses Force stop. A
 * "PhoneCleaner.forceStop" broadcast moves the run on; when the queue is empty the overlay is
 * removed and the result screen opens. tearDown resets CleanerState.isRunning and the service's
 * static force-stop switch, both of which outlive the activity.
 */
package com.lorronia.phonecleaner

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import androidx.recyclerview.widget.RecyclerView
import app.util.CleanerState
import com.lorronia.phonecleaner.activities.PhoneOptimizerActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import com.lorronia.phonecleaner.services.FloatingViewService
import com.lorronia.phonecleaner.services.PhoneCleanerAccessibilityService
import com.lorronia.phonecleaner.utils.view.AppOptimizeAnimationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class PhoneOptimizerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        CleanerState.isRunning = false
        PhoneCleanerAccessibilityService.setForceStopEnabled(false)
    }

    private fun enableAccessibility() {
        // Writes the secure settings that mark this app's accessibility service as enabled.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            app.packageName + "/" + PhoneCleanerAccessibilityService::class.java.name)
    }

    /** A made app whose APK holds [apkBytes]. */
    private fun install(pkg: String, flags: Int, apkBytes: Long = 0) {
        // setLength gives the file the requested size without writing its contents; the app's
        // source dirs point at this file.
        val apk = File(app.cacheDir, "$pkg.apk").apply { RandomAccessFile(this, "rw").use { it.setLength(apkBytes) } }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; nonLocalizedLabel = "App $pkg"; this.flags = flags; sourceDir = apk.path; publicSourceDir = apk.path
            }
        })
    }

    /** The accessibility service on an app's details screen: whether it pressed Force stop. */
    private fun forceStopPressed(): Boolean {
        // Builds the service, gives it a window whose child 0 is a "Force stop" button, and sends
        // a window-state event; returns true only when the one action performed on that button was
        // a click.
        val service = Robolectric.buildService(PhoneCleanerAccessibilityService::class.java).create().get()
        val screen = TestSupport.screen("Force stop")
        shadowOf(service).setRootInActiveWindow(screen)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        return shadowOf(screen.getChild(0)).performedActions == listOf(ACTION_CLICK)
    }

    @Test
    fun boostForceStopsTheRunningUserAppsOneByOneThenShowsTheResult() {
        // 3L shl 20 = 3,145,728 bytes; only this app is listed, because the stopped one and the
        // system one are left out.
        install("com.made.running", 0, 3L shl 20)
        install("com.made.stopped", ApplicationInfo.FLAG_STOPPED)
        install("com.made.system", ApplicationInfo.FLAG_SYSTEM)
        enableAccessibility()
        val controller = Robolectric.buildActivity(PhoneOptimizerActivity::class.java,
            Intent(app, PhoneOptimizerActivity::class.java)).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.rvJunkFiles)
        assertTrue(TestSupport.frames(activity, 3000) { list.childCount > 0 })
        // Expected size text for that 3,145,728-byte APK, formatted by the activity's own
        // formatter.
        val size = activity.formatBytes(3L shl 20)
        assertEquals(listOf("App com.made.running", size), TestSupport.visibleTexts(list))

        activity.findViewById<View>(R.id.rlProgressView).performClick()
        val overlay = shadowOf(activity).nextStartedService
        assertEquals("visiblePhoneOptimizeViewInService", overlay.action)
        // The service puts the optimizer animation, as it is, over the settings screens.
        val floating = Robolectric.buildService(FloatingViewService::class.java, overlay).create().startCommand(0, 1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Exactly one optimizer animation view must have been added to the window manager.
        val view = windows.views.filterIsInstance<AppOptimizeAnimationView>().single()
        assertTrue(view.findViewById<View>(R.id.lavScan).isShown && !view.findViewById<View>(R.id.lavCleaner).isShown)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.made.running", settings.dataString)
        assertTrue(forceStopPressed())
        // Back out of the settings page and start again: each app is still queued and counted once.
        activity.findViewById<View>(R.id.rlProgressView).performClick()
        // Pressing again queues the same app first, with no duplicate entry.
        assertEquals("package:com.made.running", shadowOf(activity).nextStartedActivity.dataString)

        // Reports that the current app was stopped; with one app queued, this ends the queue and
        // the overlay service is stopped within the idle time.
        app.sendBroadcast(Intent("PhoneCleaner.forceStop"))
        TestSupport.idle(1600)
        assertEquals(FloatingViewService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // Android destroys the stopped service before the finishing screen: its "Stop" must not end the run again.
        floating.destroy()
        TestSupport.idle(1600)
        assertTrue(windows.views.none { it is AppOptimizeAnimationView })
        // Drains every remaining started activity and requires that exactly one is left: the
        // result screen.
        val result = generateSequence { shadowOf(activity).nextStartedActivity }.single()
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        assertEquals(CleanerState.typeImages, result.getIntExtra(CleanerState.senderKey, -1))
        assertEquals(size, result.getStringExtra(CleanerState.sizeSortKey))
        // Once the screen is gone, the service no longer force-stops the apps whose details the user opens.
        assertTrue(activity.isFinishing)
        // After destruction the force-stop switch is off, so the service no longer presses the
        // button.
        controller.destroy()
        assertTrue(!forceStopPressed())
    }

    @Test
    fun aRunStartedFromTheAccessibilityPromptEndsOnAHomePress() {
        install("com.made.running", 0, 1L shl 20)
        val activity = Robolectric.buildActivity(PhoneOptimizerActivity::class.java,
            Intent(app, PhoneOptimizerActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvJunkFiles)
        assertTrue(TestSupport.frames(activity, 3000) { list.childCount > 0 })
        activity.findViewById<View>(R.id.rlProgressView).performClick()
        // Accessibility is not enabled yet, so the boost shows the dialog, and Allow opens the
        // accessibility settings for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, prompt.intent.action)

        enableAccessibility()
        // The result arrives with accessibility now enabled, so the run starts at once with the
        // first app's details screen.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        assertEquals("package:com.made.running", shadowOf(activity).nextStartedActivity.dataString)
        // A close-system-dialogs broadcast with reason "homekey" stands for a Home press.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        TestSupport.idle()
        // The test expects the activity to be finishing while isRunning is still true; tearDown
        // resets that flag.
        assertTrue(CleanerState.isRunning)
        assertTrue(activity.isFinishing)
    }
}
