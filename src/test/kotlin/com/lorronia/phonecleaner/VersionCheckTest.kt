/*
 * Robolectric tests of the store version check, with StubServer serving a store page for the app's
 * package. The first test opens home and looks for a showing update dialog by its tvAppVersion
 * view. A newer listing shows the dialog and an equal one does not. Version segments are compared
 * as numbers, checked by changing the installed versionName in place. The second test calls
 * VersionCheckDispatcher directly and waits for its listener. It covers a missing listing, a page
 * without a version, and a stopped server.
 */
package com.lorronia.phonecleaner

import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import app.update.PlayStoreVersionListener
import app.update.VersionCheckDispatcher
import com.lorronia.phonecleaner.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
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
import server.StubServer

/** The store version check that home runs on create (VersionCheckDispatcher -> VersionCheckTask). */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private lateinit var server: StubServer
    /**
     * The app's own package, whose listing the check asks for and under which setListing serves
     * the page.
     */
    private val pkg = "com.lorronia.phonecleaner"

    @Before
    fun setUp() {
        server = StubServer(0).apply { start() }
        TestSupport.useServer(server)
        TestSupport.startProviders()
    }

    @After
    fun tearDown() {
        // runCatching lets teardown still reach useServer(null) even if stop throws. One test
        // stops the server itself.
        runCatching { server.stop() }
        TestSupport.useServer(null)
    }

    /**
     * A minimal page holding the softwareVersion and datePublished itemprop fields.
     */
    private fun listing(version: String) =
        "<html><body><div itemprop=\"softwareVersion\">$version</div><div itemprop=\"datePublished\">16 December 2026</div></body></html>"

    /**
     * Text of the first showing dialog that has tvAppVersion, or null when no such dialog is up.
     */
    private fun updateDialogText(): String? = ShadowDialog.getShownDialogs()
        .firstOrNull { it.isShowing && it.findViewById<View>(R.id.tvAppVersion) != null }
        ?.findViewById<TextView>(R.id.tvAppVersion)?.text?.toString()

    @Test
    fun newerStoreVersionShowsTheUpdateDialogAndTheSameVersionNone() {
        server.setListing(pkg, listing("9.9"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Polls up to 3 s for the dialog.
        assertTrue(TestSupport.frames(home, 3000) { updateDialogText() != null })
        assertEquals("New version: 9.9", updateDialogText())

        // Clears the shown-dialog list, so the first home's dialog cannot be found again.
        ShadowDialog.reset()
        server.setListing(pkg, listing("1.0"))
        val same = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The absence of a dialog can only be checked after a wait, here 1.5 s.
        TestSupport.frames(same, 1500)
        assertNull(updateDialogText())

        // Segments compare as numbers: an installed 1.10.0 is newer than a store 1.9, a store 1.10.0 than an installed 1.9.
        val installed = shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo(pkg)
        // Compared as numbers, 10 > 9 makes 1.10.0 newer than 1.9, so no dialog. Compared as text,
        // "1.9" would sort after "1.10.0".
        installed.versionName = "1.10.0"
        server.setListing(pkg, listing("1.9"))
        val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.frames(older, 1500)
        assertNull(updateDialogText())
        installed.versionName = "1.9"
        server.setListing(pkg, listing("1.10.0"))
        val newer = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestSupport.frames(newer, 3000) { updateDialogText() != null })
    }

    @Test
    fun errorPathsReportTheirOutcome() {
        val app = RuntimeEnvironment.getApplication()
        // The app's real PackageInfo, passed to the check and back to the listener.
        val info = app.packageManager.getPackageInfo(pkg, 0)
        // Runs one check and waits up to 1.5 s. It returns version, release and isUpdate as
        // strings, or null when the listener was not called.
        fun check(): List<String?>? {
            var heard: List<String?>? = null
            VersionCheckDispatcher(app).checkInBackground(info, object : PlayStoreVersionListener {
                override fun onResult(packageInfo: PackageInfo, version: String?, release: String?, isUpdate: Boolean) {
                    heard = listOf(version, release, isUpdate.toString())
                }
            })
            val end = System.currentTimeMillis() + 1500
            // Idling the main looper lets a callback posted there run; the sleep gives the
            // background work real time.
            while (heard == null && System.currentTimeMillis() < end) { TestSupport.idle(10); Thread.sleep(10) }
            return heard
        }
        // With no listing set for the package, the check reports no version, "Unpublished" and no
        // update.
        server.setListing(pkg, null)
        assertEquals(listOf("", "Unpublished", "false"), check())
        server.setListing(pkg, "<html><body>No version here</body></html>")
        // A page without a version gives no callback at all within the wait.
        assertNull(check())
        // With the server stopped the request fails, which is reported as "NetworkError".
        server.stop()
        assertEquals(listOf("", "NetworkError", "false"), check())
    }
}
