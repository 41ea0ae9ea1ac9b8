/*
 * Robolectric tests of the device scan (ScanDeviceInitialActivity) and the threats screen it opens
 * (CleanVirusActivity). install() adds packages with a chosen installer to the shadow package
 * manager. made() writes files under external storage. scan() opens the scan and returns whatever
 * screen it starts. The scan fills the static lists on CleanerState, and the threats screen reads
 * and trims them, so clearState empties them around every test. The tests cover a clean device
 * against a flagged app plus a listed file, quitting mid-scan, and uninstalling and cleaning from
 * the threats screen.
 */
package com.lorronia.phonecleaner

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.CleanerState
import com.lorronia.phonecleaner.activities.CleanVirusActivity
import com.lorronia.phonecleaner.activities.ScanDeviceInitialActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Scan device (untrusted installers, listed file extensions) and the threats screen (uninstall, Clean). */
@RunWith(RobolectricTestRunner::class)
class ScanDeviceTest {
    /**
     * A getter, so the application is looked up on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The external storage root under which made() creates its files.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()

    /**
     * CleanerState's lists and count outlive a test, so they are cleared both before and after it.
     * Otherwise one test's findings would feed the next.
     */
    @Before @After
    fun clearState() {
        CleanerState.installedApps.clear()
        CleanerState.largeFiles.clear()
        CleanerState.selectedCount = 0
    }

    /**
     * The label is set to the package name. The installer is what the scan judges:
     * com.android.vending is not flagged, an unknown installer is.
     */
    private fun install(pkg: String, installer: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg }
        })
        app.packageManager.setInstallerPackageName(pkg, installer)
    }

    /**
     * Creates the parent folders, then writes one character and returns the file.
     */
    private fun made(path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText("x") }

    /** Opens the scan as home does and waits for the screen it hands on to. */
    private fun scan(): Intent {
        // setup() runs create, start and resume, which starts the scan.
        val a = Robolectric.buildActivity(ScanDeviceInitialActivity::class.java, Intent(app, ScanDeviceInitialActivity::class.java)).setup().get()
        var next: Intent? = null
        // frames polls about every 16 ms for up to 5 s of real time. Each poll takes the next
        // started intent, and the assertion fails if none arrives.
        assertTrue(TestSupport.frames(a, 5000) { next = shadowOf(a).nextStartedActivity; next != null })
        return next!!
    }

    @Test
    fun scanFlagsUntrustedAppsAndListedFilesElseOpensTheResult() {
        install("com.example.store", "com.android.vending")
        // A .txt file is not one of the listed extensions.
        made("Download/notes.txt")
        val clean = scan()
        assertEquals(TaskFinishedActivity::class.java.name, clean.component!!.className)
        // With nothing found, the scan hands the result screen a typeVideo sender.
        assertEquals(CleanerState.typeVideo, clean.getIntExtra(CleanerState.senderKey, 0))

        // The store app and notes.txt from the first scan remain installed and on disk.
        install("com.example.sideload", "com.example.unknownstore")
        val bad = made("Download/invoice.vexe")
        val found = scan()
        assertEquals(CleanVirusActivity::class.java.name, found.component!!.className)
        // 2 is the sideloaded app plus invoice.vexe; the store app and the .txt file do not count.
        assertEquals(2, found.getIntExtra(CleanerState.threatCountKey, 0))
        assertEquals(listOf("com.example.sideload"), CleanerState.installedApps.map { it.pckgName })
        assertEquals(listOf(bad.path), CleanerState.largeFiles.map { it.path })
    }

    @Test
    fun quittingMidScanLeavesNoThreatsForTheNextScan() {
        // The file exists before the scan starts, so the scan can list it.
        val bad = made("Download/invoice.vexe")
        // Created only, so the main thread runs nothing of the scan until the steps below.
        val a = Robolectric.buildActivity(ScanDeviceInitialActivity::class.java, Intent(app, ScanDeviceInitialActivity::class.java)).create().get()
        // The scan's main-thread steps run one at a time until it has listed the file; it has more to do then.
        val looper = shadowOf(Looper.getMainLooper())
        // A limit of 5 s of real time.
        val end = System.currentTimeMillis() + 5000
        // Runs one queued main-thread task at a time, sleeping when the queue is idle so
        // background work can post more. It stops as soon as the file appears in largeFiles.
        while (CleanerState.largeFiles.isEmpty() && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
        }
        // Still scanning, so the quit below happens mid-scan.
        assertTrue(a.scanning)
        a.onBackPressed()
        // Back asks for confirmation first; tvDiscard confirms the quit.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvDiscard).performClick()
        assertTrue(a.isFinishing)

        // A fresh scan of the same file still reaches the threats screen.
        assertEquals(CleanVirusActivity::class.java.name, scan().component!!.className)
        // Exactly one path, so the quit scan's entry was not left behind to be counted a second
        // time.
        assertEquals(listOf(bad.path), CleanerState.largeFiles.map { it.path })
    }

    @Test
    fun threatsScreenDropsUninstalledAppsAndCleansTheListedFile() {
        install("com.example.store", "com.android.vending")
        install("com.example.sideload", "com.example.unknownstore")
        val plain = made("Download/notes.txt")
        val bad = made("Download/invoice.vexe")
        // Built from the intent the scan produced, so it carries the scan's threat count.
        val a = Robolectric.buildActivity(CleanVirusActivity::class.java, scan()).setup().get()
        val apps = a.findViewById<RecyclerView>(R.id.rvCacheFiles)
        a.findViewById<View>(R.id.ivIcon1).performClick()
        // Clicking ivIcon1 lists the flagged apps; one row means only the sideloaded app.
        assertTrue(TestSupport.frames(a, 2000) { apps.childCount == 1 })

        apps.getChildAt(0).performClick()
        // tvAllow in the dialog opens the app's system details page for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val details = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.action)
        assertEquals("package:com.example.sideload", details.intent.dataString)
        assertEquals(1111, details.requestCode)
        // The package is removed before the result comes back, just as the user uninstalling it
        // there would remove it.
        shadowOf(app.packageManager).deletePackage("com.example.sideload")
        // On that result the screen drops the app from CleanerState and from its list.
        shadowOf(a).receiveResult(details.intent, Activity.RESULT_OK, null)
        assertTrue(CleanerState.installedApps.isEmpty())
        assertEquals(0, apps.adapter!!.itemCount)

        // Clicking rlProgressView cleans: it deletes the listed .vexe file, keeps the .txt file
        // and opens the result.
        a.findViewById<View>(R.id.rlProgressView).performClick()
        assertFalse(bad.exists())
        assertTrue(plain.exists())
        val done = shadowOf(a).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, done.component!!.className)
        // 1 is the file only, since the app was already uninstalled.
        assertEquals(1, done.getIntExtra(CleanerState.threatCountKey, 0))
    }
}
