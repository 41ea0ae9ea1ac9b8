/*
 * Exercises start-up from a notification, the home screen's RAM and storage figures, the tiles
 * with and without the special-access grants, the back-to-exit hint and the settings screen. setUp
 * starts a StubServer for TestSupport and adds an external volume before starting providers.
 * tearDown stops and detaches the server and clears BaseActivity.isExternalScreenOpen, a
 * class-level flag that the grant test sets. Grants are switched through the shadow AppOpsManager
 * for this app's uid and package. Started activities are read with next(), which takes each intent
 * from the queue, so every check sees only the latest click's launch.
 */
package com.lorronia.phonecleaner

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.util.CleanerState
import app.util.createSplashIntent
import com.common.module.storage.AppPref
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.lorronia.phonecleaner.activities.BaseActivity
import com.lorronia.phonecleaner.activities.BatterySaverActivity
import com.lorronia.phonecleaner.activities.BigFilesCleaningActivity
import com.lorronia.phonecleaner.activities.CacheCleanerActivity
import com.lorronia.phonecleaner.activities.CpuCoolerActivity
import com.lorronia.phonecleaner.activities.DuplicateInitialActivity
import com.lorronia.phonecleaner.activities.JunkCleanerActivity
import com.lorronia.phonecleaner.activities.LicenseDetailActivity
import com.lorronia.phonecleaner.activities.MainActivity
import com.lorronia.phonecleaner.activities.MoreFeaturesActivity
import com.lorronia.phonecleaner.activities.PhoneOptimizerActivity
import com.lorronia.phonecleaner.activities.ScanDeviceInitialActivity
import com.lorronia.phonecleaner.activities.SettingActivity
import com.lorronia.phonecleaner.activities.SplashActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.util.Locale

/** Start from a notification, the home screen's figures, tiles and back, and the settings screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created and started in setUp and stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer(0).apply { start() }
        TestSupport.useServer(server)
        // A device always has a primary external volume (Environment.isExternalStorageManager reads it)
        ShadowEnvironment.addExternalDir("storage")
        TestSupport.startProviders()
    }

    @After
    fun tearDown() {
        server.stop()
        TestSupport.useServer(null)
        BaseActivity.isExternalScreenOpen = false
    }

    /**
     * Idles 500 ms after setup, so work queued during start-up has run before the test reads the
     * screen.
     */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestSupport.idle(500) }

    /**
     * Takes the intent off the queue, so a second call returns the next launch, or null when there
     * is none.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Sets the app-op mode for this app's own uid and package, which is what the permission checks
     * read.
     */
    private fun setOp(op: String, mode: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, Process.myUid(), app.packageName, mode)

    @Test
    fun notificationStartOpensHome() {
        // What BaseApplication stored at start
        assertTrue(CleanerState.screenWidth > 0)
        // all[...] returns null for a missing key, so this requires a stored false, not just an
        // absent value.
        assertEquals(false, AppPref.getInstance().sharedPreferences.all["IS_FROM_PLAY_STORE"]) // no installer here

        // createSplashIntent builds the start that the splash logs as coming from a notification,
        // with the message "true".
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.createSplashIntent()).setup().get()
        assertEquals(listOf("true"), ShadowLog.getLogsForTag(CleanerState.launchedFromNotifKey).map { it.msg })
        // After 1000 ms the splash has started home and finished itself.
        TestSupport.idle(1000)
        assertEquals(MainActivity::class.java.name, splash.next()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun homeShowsStorageAndRamOfTheDevice() {
        val gb = 1L shl 30
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 4 * gb; availMem = gb })
        // Registers 1 GB of free space on the external directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 18, 1 shl 18) // 1 GB free
        val home = home()

        val ram = home.findViewById<CircularProgressIndicator>(R.id.cpiRam)
        // 4 GB total minus 1 GB available gives 3 GB used.
        assertEquals("3.0 GB / 4.0 GB", home.findViewById<TextView>(R.id.tvRamInfo).text.toString())
        // The indicator counts in KB: 3 GB is 3 × 1024 × 1024 = 3145728.
        assertEquals(3 * 1024 * 1024, ram.progress) // KB, out of 4 GB
        assertEquals(4 * 1024 * 1024, ram.max)
        // Total is the data partition rounded up to its size class (2 GB when it reports nothing); 1 GB is free
        val storage = home.findViewById<CircularProgressIndicator>(R.id.cpiStorage)
        // The maximum is kept in MB, so shifting it by 20 gives bytes.
        val total = storage.max.toLong() shl 20
        assertTrue(total >= 2 * gb)
        // Progress is the used space in MB. For a 2 GB total it is (2 GB − 1 GB) >> 20 = 1024.
        assertEquals(((total - gb) shr 20).toInt(), storage.progress)
        // Below 1024 GB the value is shown as GB with one decimal, otherwise as TB. For example, 2
        // GB gives "2.0 GB", so the whole text reads "1.0 GB / 2.0 GB".
        val gbText = { b: Long -> if (b < 1024 * gb) String.format(Locale.US, "%.1f GB", b.toDouble() / gb)
            else String.format(Locale.US, "%.1f TB", b.toDouble() / gb / 1024) }
        assertEquals(gbText(total - gb) + " / " + gbText(total), home.findViewById<TextView>(R.id.tvStorageInfo).text.toString())
    }

    @Test
    fun tilesOpenTheirToolsWhenGranted() {
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true) // the layout with all eight tiles
        val home = home()
        assertTrue(home.findViewById<View>(R.id.svAdFree).isShown)
        val tools = mapOf(
            R.id.llJunkCleaner to JunkCleanerActivity::class.java, R.id.llScanDevice to ScanDeviceInitialActivity::class.java,
            R.id.llDuplicateRemover to DuplicateInitialActivity::class.java, R.id.llBigFiles to BigFilesCleaningActivity::class.java,
            R.id.llCacheCleaner to CacheCleanerActivity::class.java, R.id.llBatterySaver to BatterySaverActivity::class.java,
            R.id.llPhoneOptimizer to PhoneOptimizerActivity::class.java, R.id.llCpuCooler to CpuCoolerActivity::class.java)
        // Every tile must start exactly its tool. No grant is blocked in this test.
        for ((tile, tool) in tools) {
            home.findViewById<View>(tile).performClick()
            assertEquals(tool.name, home.next()?.component?.className)
        }
        // Cooled down less than 30 minutes ago: the result screen for the cooler instead
        AppPref.getInstance().setValue("coolDownTimer", System.currentTimeMillis() - 60_000)
        home.findViewById<View>(R.id.llCpuCooler).performClick()
        val result = home.next()!!
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        assertEquals(CleanerState.typeApps, result.getIntExtra(CleanerState.senderKey, -1))
        // The ad layout's shortcuts
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", false)
        // A new home picks up REMOVE_ADS_KEY = false and shows the ad layout with four shortcuts.
        val adHome = home()
        for ((tile, tool) in mapOf(R.id.ll1 to JunkCleanerActivity::class.java, R.id.ll2 to PhoneOptimizerActivity::class.java,
                R.id.ll3 to ScanDeviceInitialActivity::class.java, R.id.llMoreFeatures to MoreFeaturesActivity::class.java)) {
            assertTrue(adHome.findViewById<View>(tile).isShown)
            adHome.findViewById<View>(tile).performClick()
            assertEquals(tool.name, adHome.next()?.component?.className)
        }
    }

    @Test
    fun withoutTheGrantTilesAskThenOpenTheToolOnReturn() {
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        val allFiles = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE
        val usage = AppOpsManager.OPSTR_GET_USAGE_STATS
        // The app-op name for the write-settings grant.
        val write = "android:write_settings"
        // Denies all three grants before home opens.
        for (op in listOf(allFiles, usage, write)) setOp(op, AppOpsManager.MODE_ERRORED)
        val home = home()
        // Six gated tiles and the grant each one needs. Four of them share the all-files grant.
        val gates = listOf(
            Triple(R.id.llJunkCleaner, allFiles, JunkCleanerActivity::class.java),
            Triple(R.id.llScanDevice, allFiles, ScanDeviceInitialActivity::class.java),
            Triple(R.id.llDuplicateRemover, allFiles, DuplicateInitialActivity::class.java),
            Triple(R.id.llBigFiles, allFiles, BigFilesCleaningActivity::class.java),
            Triple(R.id.llCacheCleaner, usage, CacheCleanerActivity::class.java),
            Triple(R.id.llBatterySaver, write, BatterySaverActivity::class.java))
        // The system screen each grant's Allow button should open.
        val settingsActions = mapOf(allFiles to "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
            usage to Settings.ACTION_USAGE_ACCESS_SETTINGS, write to Settings.ACTION_MANAGE_WRITE_SETTINGS)
        for ((tile, op, tool) in gates) {
            home.findViewById<View>(tile).performClick()
            // A denied tile starts nothing and shows the permission dialog instead.
            assertNull(home.next())
            // The permission dialog; Allow opens the system screen for the grant
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(R.id.tvAllow).performClick()
            val settings = home.next()!!
            assertEquals(settingsActions[op], settings.action)
            // Set while the system settings screen is open. It is cleared only when the user
            // returns with the grant.
            assertTrue(BaseActivity.isExternalScreenOpen)
            // Back without the grant: asked again
            shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null)
            assertNull(home.next())
            // Coming back without the grant shows a new dialog, not the same one again.
            assertTrue(ShadowDialog.getLatestDialog().isShowing && ShadowDialog.getLatestDialog() !== dialog)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
            val again = home.next()!!
            // Back with the grant: the tool opens
            setOp(op, AppOpsManager.MODE_ALLOWED)
            shadowOf(home).receiveResult(again, Activity.RESULT_OK, null)
            assertFalse(BaseActivity.isExternalScreenOpen)
            assertEquals(tool.name, home.next()?.component?.className)
            // Denies the grant again, because later rows reuse the all-files grant and must start
            // out blocked.
            setOp(op, AppOpsManager.MODE_ERRORED)
        }
        // A runtime request for big files that was interrupted answers with no results: asked again. Allow opens the
        // app's settings; back without the grant asks again, and back with it opens big files.
        val shown = ShadowDialog.getLatestDialog()
        // Empty result arrays stand for an interrupted request, which must lead to another dialog.
        home.onRequestPermissionsResult(CleanerState.deleteRequestCode, arrayOf(), intArrayOf())
        assertNull(home.next())
        assertTrue(ShadowDialog.getLatestDialog() !== shown && ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val appSettings = home.next()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.action)
        shadowOf(home).receiveResult(appSettings, Activity.RESULT_CANCELED, null)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val retry = home.next()!!
        // Grants the runtime permissions before coming back, so the retry opens big files.
        shadowOf(app).grantPermissions(*CleanerState.permissions.toTypedArray())
        shadowOf(home).receiveResult(retry, Activity.RESULT_OK, null)
        assertEquals(BigFilesCleaningActivity::class.java.name, home.next()?.component?.className)
    }

    @Test
    fun secondBackWithinTwoSecondsExits() {
        val home = home()
        // The first press only shows the exit hint.
        home.onBackPressed()
        assertEquals(home.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast())
        // Waits 2100 ms, beyond the 2-second window, so the next press counts as a first press
        // again.
        TestSupport.idle(2100)
        home.onBackPressed() // more than 2 s later: only the hint again
        assertFalse(home.isFinishing)
        // Two hints have now been shown.
        assertEquals(2, ShadowToast.shownToastCount())
        // A press within 2 s of the last one finishes home.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun settingsRateSharePrivacyAndLicences() {
        val home = home()
        home.findViewById<View>(R.id.ivEnd).performClick()
        // Built from the intent started by the home screen's end icon.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, home.next()).setup().get()
        // The store path for this package. The rate link and the share text both use it.
        val storeLink = "details?id=" + app.packageName

        settings.findViewById<View>(R.id.llRate).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRateNow).performClick()
        // Rate Now opens the store link through the market scheme.
        assertEquals(Uri.parse("market://$storeLink"), settings.next()!!.data)

        settings.findViewById<View>(R.id.llShare).performClick()
        val chooser = settings.next()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(storeLink))

        // The policy's address comes from the consent texts on the server
        settings.findViewById<View>(R.id.llPrivacy).performClick()
        var policy: Intent? = null
        // Polls for up to 5000 ms. It sleeps on the test thread as well as idling, so the fetch
        // from the server and the result it posts back both have time to finish.
        val end = System.currentTimeMillis() + 5000
        while (policy == null && System.currentTimeMillis() < end) { TestSupport.idle(50); Thread.sleep(50); policy = settings.next() }
        assertEquals(Uri.parse("https://www.example.com/privacy-policy"), policy!!.data)

        settings.findViewById<View>(R.id.llLicense).performClick()
        // The licence screen is built from the intent that the settings screen started.
        val licences = Robolectric.buildActivity(LicenseDetailActivity::class.java, settings.next()).setup().get()
        // The licence page is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/license/open_source_licenses.html",
            shadowOf(licences.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)
    }
}
