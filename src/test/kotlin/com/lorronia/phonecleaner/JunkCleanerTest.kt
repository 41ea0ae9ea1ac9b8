/*
 * Robolectric tests for the junk cleaner. Each test gets a temporary storage root that stands in
 * for the device's external storage. The scan screen reads the files made there and shows
 * per-group sizes and rows. It then hands the user's picks to ProcessingActivity through the
 * shared CleanerState lists plus intent extras, and ProcessingActivity deletes the selected items
 * and opens the result screen. Because those lists are shared static state, clear() empties them
 * after every test so items from one test never reach another.
 */
package com.lorronia.phonecleaner

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.CleanerState
import com.lorronia.phonecleaner.activities.JunkCleanerActivity
import com.lorronia.phonecleaner.activities.ProcessingActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import com.lorronia.phonecleaner.datalayers.models.JunkModel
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/** Junk cleaner (scan, groups, selection, hand-on) and ProcessingActivity (deletes, then the result screen). */
@RunWith(RobolectricTestRunner::class)
class JunkCleanerTest {
    /**
     * Fresh temporary directory for each test, set in storage() and deleted in clear().
     */
    private lateinit var root: File

    @Before
    fun storage() {
        // Robolectric's own external dir is named "external-cache", which every path rule would match: a device's
        // storage root names no junk word.
        root = Files.createTempDirectory("sdcard").toFile()
        // Points Environment's external storage at the temporary root, so the scan sees only the
        // files each test makes.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
    }

    @After
    fun clear() {
        root.deleteRecursively()
        // These lists outlive the activities that fill them, so leftovers would change the next
        // test's group sizes and picks.
        listOf(CleanerState.cacheJunk, CleanerState.residualJunk, CleanerState.apkJunk, CleanerState.junkFiles).forEach { it.clear() }
    }

    /**
     * Makes the parent folders, then writes `bytes` zero bytes, so the file's length equals
     * `bytes` and the sizes asserted below follow from it directly.
     */
    private fun made(path: String, bytes: Int) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }

    private fun scanned(): JunkCleanerActivity {
        // setup() runs create, start and resume; the wait on the next line allows up to 4000 ms of
        // frames for the scanning animation to fade to alpha 0.
        val a = Robolectric.buildActivity(JunkCleanerActivity::class.java, Intent()).setup().get()
        // the scene's move to `last` ends the scan screen (its listener hides the scanning animation)
        assertTrue(TestSupport.frames(a, 4000) { a.findViewById<View>(R.id.lavJunk).alpha == 0f })
        return a
    }

    private fun JunkCleanerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun JunkCleanerActivity.rows(id: Int) = findViewById<RecyclerView>(id)
    /**
     * Only child views that were laid out are returned, not every adapter item, which is why the
     * first test asks for a tall screen.
     */
    private fun JunkCleanerActivity.rowViews(id: Int) = rows(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    // A screen tall enough for both APK rows: a RecyclerView in a ScrollView lays out only the rows that fit.
    @Test
    @Config(qualifiers = "h900dp")
    fun scanListsEachGroupAndCleanHandsOnTheSelection() {
        val app = RuntimeEnvironment.getApplication()
        // Installs com.example.game with the label "Game" and an icon, so its cache row is shown
        // by label, while com.removed.app has no package and is shown by its package name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.game"; nonLocalizedLabel = "Game" }
        })
        shadowOf(app.packageManager).setApplicationIcon("com.example.game", ColorDrawable(Color.RED))
        val cached = made("Android/data/com.example.game/cache/x.bin", 2048)
        // left by an app that is no longer installed
        val left = made("Android/data/com.removed.app/cache/left.bin", 1024)
        val apk = made("Download/old.apk", 3072)
        made("Download/new.apk", 1024)
        val tmp = made("Download/draft.tmp", 1024)
        val empty = File(root, "Empty").apply { mkdirs() }

        // Worked sizes: cache 2048 + 1024 = 3072, shown as "3.0 KB"; junk is draft.tmp at 1024;
        // APKs are old.apk 3072 + new.apk 1024 = 4096, none selected at first.
        val a = scanned()
        // each group with its size: selected / found (APKs start unselected)
        assertEquals("3.0 KB / 3.0 KB", a.text(R.id.tvCacheSize))
        assertEquals("1.0 KB / 1.0 KB", a.text(R.id.tvJunkSize))
        assertEquals("0.0 B / 4.0 KB", a.text(R.id.tvApkSize))
        val apkBox = a.findViewById<CheckBox>(R.id.cbComplete3)
        assertFalse(apkBox.isChecked)
        apkBox.performClick()
        assertEquals("4.0 KB / 4.0 KB", a.text(R.id.tvApkSize))
        // Clean total once every group is selected: 3072 cache + 1024 tmp + 4096 APKs + whatever
        // File.length() reports for the empty folder.
        assertEquals("Clean (${a.formatBytes(3072L + 1024 + 4096 + empty.length())})", a.text(R.id.tvProgressText))
        // expanding a group lists its rows and folds the open one
        a.findViewById<View>(R.id.ivIcon1).performClick(); TestSupport.idle(100)
        assertEquals(setOf(listOf("Game", "2.0 KB"), listOf("com.removed.app", "1.0 KB")),
            a.rowViews(R.id.rvCacheFiles).map { TestSupport.visibleTexts(it) }.toSet())
        // Opening the APK group closes the cache group, so at most one list is expanded at a time.
        a.findViewById<View>(R.id.tvText3).performClick(); TestSupport.idle(100)
        assertEquals(View.GONE, a.rows(R.id.rvCacheFiles).visibility)
        val apkRows = a.rowViews(R.id.rvApkFiles)
        assertEquals(setOf(listOf("old.apk", "3.0 KB"), listOf("new.apk", "1.0 KB")), apkRows.map { TestSupport.visibleTexts(it) }.toSet())
        // Deselecting new.apk leaves 4096 - 1024 = 3072 selected, and the group box goes unchecked
        // because not every row is picked.
        apkRows.single { "new.apk" in TestSupport.visibleTexts(it) }.performClick()
        assertEquals("3.0 KB / 4.0 KB", a.text(R.id.tvApkSize))
        assertFalse(apkBox.isChecked)
        a.findViewById<View>(R.id.ivIcon2).performClick(); TestSupport.idle(100)
        assertEquals(listOf("draft.tmp", "1.0 KB"), TestSupport.visibleTexts(a.rows(R.id.rvJunkFiles)))
        // Unchecking the whole junk group drops its selected size to 0 while the found size stays.
        a.findViewById<View>(R.id.cbComplete2).performClick()
        assertEquals("0.0 B / 1.0 KB", a.text(R.id.tvJunkSize))
        a.findViewById<View>(R.id.ivIcon4).performClick(); TestSupport.idle(100)
        assertEquals(listOf("Empty"), TestSupport.visibleTexts(a.rows(R.id.rvEmptyFolder)))
        // Hand-off total: 3072 cache + 3072 old.apk + the empty folder's length; draft.tmp and
        // new.apk are no longer selected.
        val handed = 3072L + 3072 + empty.length()
        assertEquals("Clean (${a.formatBytes(handed)})", a.text(R.id.tvProgressText))

        a.findViewById<View>(R.id.rlProgressView).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ProcessingActivity::class.java.name, next.component!!.className)
        // The defaults passed here differ from the expected values, so a missing extra fails the
        // assertion.
        assertEquals(handed, next.getLongExtra(CleanerState.sizeSortKey, 0))
        assertEquals(CleanerState.scanProgress, next.getIntExtra(CleanerState.senderKey, 90))
        val picked = { l: List<JunkModel> -> l.filter { it.isSelected }.map { it.filePath } }
        // A cache item's filePath is the app's cache folder (the file's parent), and its
        // cachePaths hold the files inside it.
        assertEquals(setOf(cached.parent, left.parent), picked(CleanerState.cacheJunk).toSet())
        assertEquals(setOf(listOf(cached.path), listOf(left.path)), CleanerState.cacheJunk.map { it.cachePaths }.toSet())
        assertEquals(listOf(tmp.path), CleanerState.residualJunk.map { it.filePath })
        // draft.tmp is still handed on, but unselected.
        assertEquals(listOf<String>(), picked(CleanerState.residualJunk))
        assertEquals(listOf(apk.path), picked(CleanerState.apkJunk))
        assertEquals(listOf(empty.path), picked(CleanerState.junkFiles))
        val p = Robolectric.buildActivity(ProcessingActivity::class.java, next).setup().get()
        // Waits up to 6000 ms until ProcessingActivity starts its next screen; the deletion is
        // checked after that.
        assertTrue(TestSupport.frames(p, 6000) { shadowOf(p).peekNextStartedActivity() != null })
        assertFalse(left.exists())
    }

    @Test
    fun processingDeletesTheHandedOnSelectionThenOpensResult() {
        // Total of the selected files: 2048 + 3072 = 5120 bytes, which is the size extra put on
        // the intent below.
        val cached = made("Android/data/com.example.game/cache/x.bin", 2048)
        val tmp = made("Download/draft.tmp", 1024)
        val apk = made("Download/old.apk", 3072)
        val empty = File(root, "Empty").apply { mkdirs() }
        // the lists as the cleaner hands them on: every item found, the user's picks selected
        CleanerState.cacheJunk.add(JunkModel("Game", cached.parent, "2048", true, mutableListOf(cached.path)))
        CleanerState.residualJunk.add(JunkModel(tmp.name, tmp.path, "1024", false))
        CleanerState.apkJunk.add(JunkModel(apk.name, apk.path, "3072", true))
        CleanerState.junkFiles.add(JunkModel(empty.name, empty.path, "0", true))
        val intent = Intent(RuntimeEnvironment.getApplication(), ProcessingActivity::class.java)
            .putExtra(CleanerState.sizeSortKey, 5120L).putExtra(CleanerState.senderKey, CleanerState.scanProgress)

        val p = Robolectric.buildActivity(ProcessingActivity::class.java, intent).setup().get()
        assertTrue(TestSupport.frames(p, 6000) { shadowOf(p).peekNextStartedActivity() != null })
        assertFalse(cached.exists())
        // The tmp file survives because its model is unselected.
        assertTrue(tmp.exists())
        assertFalse(apk.exists())
        assertFalse(empty.exists())
        val result = shadowOf(p).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        assertEquals(CleanerState.scanProgress, result.getIntExtra(CleanerState.senderKey, 90))
        // The result screen receives the size already formatted: 5120 bytes gives "5.0 KB".
        assertEquals("5.0 KB", result.getStringExtra(CleanerState.sizeSortKey))
        val shown = Robolectric.buildActivity(TaskFinishedActivity::class.java, result).setup().get()
        assertEquals("5.0 KB clean up complete", shown.findViewById<TextView>(R.id.tvTaskTitle).text.toString())
    }

    @Test
    fun nothingFoundOpensTheNoJunkResult() {
        val a = scanned()
        // With an empty storage root the scan finds nothing and goes straight to the result
        // screen, without a size extra.
        assertTrue(TestSupport.frames(a, 3000) { shadowOf(a).peekNextStartedActivity() != null })
        val next = shadowOf(a).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, next.component!!.className)
        assertEquals(CleanerState.scanProgress, next.getIntExtra(CleanerState.senderKey, 90))
        assertFalse(next.hasExtra(CleanerState.sizeSortKey))
    }
}
