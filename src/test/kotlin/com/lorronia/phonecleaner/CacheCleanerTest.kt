/*
 * Runs CacheCleanerActivity end to end under Robolectric: a scan that lists apps' cache sizes from
 * StorageStatsManager, a Clean walk that opens each listed app's details screen in turn, and a
 * finish that stops FloatingViewService and opens TaskFinishedActivity. setUp fakes a primary
 * volume with a dashed fsUuid, three installed packages plus this app with cache stats,
 * usage-stats access and an enabled PhoneCleanerAccessibilityService. The walk moves on at each
 * "PhoneCleaner.forceStop" broadcast, the same one the accessibility service sends from done(),
 * and here the tests send it themselves. CleanerState.isRunning and the service's static modes
 * outlive a single test, so they are reset around each one.
 */
package com.lorronia.phonecleaner

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import androidx.recyclerview.widget.RecyclerView
import app.util.CleanerState
import app.util.formatFileSize
import com.lorronia.phonecleaner.activities.CacheCleanerActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import com.lorronia.phonecleaner.services.FloatingViewService
import com.lorronia.phonecleaner.services.PhoneCleanerAccessibilityService
import com.lorronia.phonecleaner.utils.view.AppOptimizeAnimationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadow.api.Shadow
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CacheCleanerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val details = Settings.ACTION_APPLICATION_DETAILS_SETTINGS

    @Before
    fun setUp() {
        // isRunning is a static shared by every test, so it is cleared both before and after each
        // test.
        CleanerState.isRunning = false
        // An adopted primary volume: its uuid is a dashed UUID, which the scan must read as it is.
        val uuid = "3f2b1c4d-5e6f-4a1b-9c2d-7e8f9a0b1c2d"
        // The stats below are registered under UUID.fromString of the same string, so the scan
        // finds them only if it takes this volume's uuid as given.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setFsUuid(uuid).setIsPrimary(true).build())
        // Caches of 5 MiB (5 shl 20 = 5,242,880 bytes), 2 MiB and 100,000 bytes; scanAndClean
        // expects only the first two to be listed.
        for ((pkg, cache) in listOf("com.made.big" to (5L shl 20), "com.made.small" to (2L shl 20), "com.made.tiny" to 100_000L)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                // nonLocalizedLabel gives the "App <package>" label that the list is checked for.
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "App $pkg"; sourceDir = "/data/app/$pkg.apk"; publicSourceDir = sourceDir }
            })
            addCache(uuid, pkg, cache)
        }
        addCache(uuid, app.packageName, 9L shl 20) // its own cache is never listed
        // Allows the usage-stats app-op for this uid and package, which Android requires before an
        // app can read other packages' storage stats.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Turns accessibility on and lists this app's service in the package/ClassName form that
        // Settings uses.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            app.packageName + "/" + PhoneCleanerAccessibilityService::class.java.name)
    }

    @After
    fun tearDown() {
        CleanerState.isRunning = false
        PhoneCleanerAccessibilityService.setPerAppCleanEnabled(false)
        PhoneCleanerAccessibilityService.setCleanCacheEnabled(false)
    }

    private fun addCache(uuid: String, pkg: String, bytes: Long) {
        // Built by reflection with only cacheBytes set, so every other size stays 0.
        val stats = StorageStats::class.java.getDeclaredConstructor().newInstance()
        StorageStats::class.java.getField("cacheBytes").setLong(stats, bytes)
        shadowOf(app.getSystemService(StorageStatsManager::class.java))
            .addStorageStats(UUID.fromString(uuid), pkg, Process.myUserHandle(), stats)
    }

    /** Opens the cleaner as the home screen does, waits for the scan and presses Clean. */
    private fun scanAndClean(): CacheCleanerActivity {
        val activity = Robolectric.buildActivity(CacheCleanerActivity::class.java,
            Intent(app, CacheCleanerActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvJunkFiles)
        // Two rows: the big and small apps, with the tiny cache and this app's own cache left out.
        assertTrue(TestSupport.frames(activity, 3000) { list.childCount == 2 })
        val texts = TestSupport.visibleTexts(list)
        // Sizes are compared as formatFileSize renders them.
        assertTrue(texts.toString(), texts.containsAll(listOf("App com.made.big", formatFileSize(5L shl 20),
            "App com.made.small", formatFileSize(2L shl 20))))
        assertTrue(texts.none { it.contains("tiny") || it.contains(app.packageName) })
        // Pressing Clean starts the overlay service and the first details screen, which the
        // callers read back.
        activity.findViewById<View>(R.id.rlProgressView).performClick()
        return activity
    }

    /**
     * Returns the package of the next started activity if that activity is an app details screen,
     * otherwise null; the intent is consumed either way.
     */
    private fun opened(activity: CacheCleanerActivity): String? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.action == details }?.data?.schemeSpecificPart

    @Test
    fun cleanWalksTheAppsDetailsScreensInCacheModeThenShowsTheResult() {
        val activity = scanAndClean()
        // The first service started is the overlay, asked through its action to show the
        // cache-clean view.
        val overlay = shadowOf(activity).nextStartedService
        assertEquals("visibleCacheCleanViewInService", overlay.action)
        // The service puts the cleaner animation over the settings screens.
        val floating = Robolectric.buildService(FloatingViewService::class.java, overlay).create().startCommand(0, 1)
        // Reads the views added to the window manager, where the overlay puts its animation.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val view = windows.views.filterIsInstance<AppOptimizeAnimationView>().single()
        // The cleaner animation is shown and the scan animation is hidden.
        assertTrue(view.findViewById<View>(R.id.lavCleaner).isShown && !view.findViewById<View>(R.id.lavScan).isShown)

        // Each opened() call consumes one details intent, so this call and the one after it see
        // the two apps.
        val first = opened(activity)
        // The accessibility service is in its cache modes on that screen: it presses Storage, not Force stop.
        val service = Robolectric.buildService(PhoneCleanerAccessibilityService::class.java).create().get()
        // A fresh service instance shares the static modes the cleaner set, so it is in cache mode
        // and presses child 1, "Storage & cache".
        val screen = TestSupport.screen("Force stop", "Storage & cache")
        shadowOf(service).setRootInActiveWindow(screen)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        assertEquals(listOf(ACTION_CLICK), shadowOf(screen.getChild(1)).performedActions)
        assertTrue(shadowOf(screen.getChild(0)).performedActions.isEmpty())

        // Sent as the service's done() sends it; after idling, the second app's details screen is
        // open.
        app.sendBroadcast(Intent("PhoneCleaner.forceStop"))
        TestSupport.idle(600)
        // Both apps are visited once each, in either order.
        assertEquals(setOf("com.made.big", "com.made.small"), setOf(first, opened(activity)))

        // The broadcast after the last app ends the walk and stops the overlay service.
        app.sendBroadcast(Intent("PhoneCleaner.forceStop"))
        TestSupport.idle(1100)
        assertEquals(FloatingViewService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // Android destroys the stopped service before the finishing screen: its "Stop" must not end the run again.
        floating.destroy()
        TestSupport.idle(1100)
        // No animation view is left on the window manager once the service has been destroyed.
        assertTrue(windows.views.none { it is AppOptimizeAnimationView })
        // Drains every started activity and requires exactly one, so no further details screen
        // opened after the last app.
        val result = generateSequence { shadowOf(activity).nextStartedActivity }.single()
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        // The result is tagged typeDocuments and carries a size string.
        assertEquals(CleanerState.typeDocuments, result.getIntExtra(CleanerState.senderKey, -1))
        assertNotNull(result.getStringExtra(CleanerState.sizeSortKey))
    }

    @Test
    fun homeStopsTheWalk() {
        val activity = scanAndClean()
        assertNotNull(opened(activity))
        // ACTION_CLOSE_SYSTEM_DIALOGS with the "homekey" reason makes the screen stop the overlay.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        TestSupport.idle(1200)
        assertEquals(FloatingViewService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // A broadcast that arrives after home must open no further details screen.
        app.sendBroadcast(Intent("PhoneCleaner.forceStop"))
        TestSupport.idle(1200)
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == details })
    }
}
