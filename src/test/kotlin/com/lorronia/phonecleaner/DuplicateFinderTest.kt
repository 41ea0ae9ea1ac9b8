/*
 * Writes files into Robolectric's external storage and runs the duplicate scan. It reads the found
 * groups from the ViewPager2 pages, one page per category, and checks selection, the delete
 * progress bar and the result screen. rows() turns to a page and waits until that page's
 * RecyclerView has drawn rows. CleanerState keeps counters on the class, so they are reset before
 * each test. Images share a size in all tests, so content decides what counts as a copy.
 */
package com.lorronia.phonecleaner

import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.util.CleanerState
import com.lorronia.phonecleaner.activities.DuplicateInitialActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DuplicateFinderTest {
    @Before
    fun reset() {
        // These CleanerState counters would otherwise carry over from earlier tests.
        CleanerState.junkCount = 0
        CleanerState.scannedBytes = 0L
        CleanerState.deletedFileCount = 0
    }

    /** Shows the page at [position] (a tab of CleanerState.categories) and returns its rows as drawn. */
    private fun rows(activity: DuplicateInitialActivity, position: Int): List<View> {
        val pager = activity.findViewById<ViewPager2>(R.id.vpDuplicate)
        pager.currentItem = position
        lateinit var list: RecyclerView
        assertTrue(TestSupport.frames(activity, 3000) {
            // ViewPager2's fragment adapter tags each page "f" followed by its item id, so the
            // fragment can be found through the fragment manager.
            val page = activity.supportFragmentManager.findFragmentByTag("f${pager.adapter!!.getItemId(position)}")?.view
            // The elvis operator binds tighter than the comparison, so a page that is not there
            // yet counts as zero rows.
            page?.findViewById<RecyclerView>(R.id.rvDuplicateFiles)?.also { list = it }?.childCount ?: 0 > 0
        })
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Divider rows have no name view and read as "-".
     */
    private fun name(row: View) = row.findViewById<TextView>(R.id.tvItemName)?.text?.toString() ?: "-"

    /** The divider first, then the group's file names in any order. */
    private fun group(rows: List<View>) = listOf(name(rows[0])) + rows.drop(1).map(::name).sorted()

    private fun checked(row: View) = row.findViewById<CheckBox>(R.id.cbDeleteSelection).isChecked

    @Test
    fun groupsCopiesPerCategoryAndDeletesTheSelectedOnes() {
        val root = Environment.getExternalStorageDirectory()
        val dcim = File(root, "DCIM").apply { mkdirs() }
        val docs = File(root, "Documents").apply { mkdirs() }
        // Two files with the same 2048 bytes form a group.
        val images = listOf("a.jpg", "b.jpg").map { File(dcim, it).apply { writeBytes(ByteArray(2048) { 7 }) } }
        // Same size but different bytes, so it is not a copy and must stay unlisted and undeleted.
        val unique = File(dcim, "c.jpg").apply { writeBytes(ByteArray(2048) { 9 }) }
        val notes = listOf("n1.txt", "n2.txt").map { File(docs, it).apply { writeText("same note") } }

        val activity = Robolectric.buildActivity(DuplicateInitialActivity::class.java).setup().get()
        val bar = activity.findViewById<ProgressBar>(R.id.lpProgress)
        // Waits up to 5000 ms for the scan to finish and the tabs to appear.
        assertTrue(TestSupport.frames(activity, 5000) {
            activity.findViewById<View>(R.id.tblDuplicateData).isShown
        })
        // Images page: one divider, then the two copies; the unique image is not listed.
        assertEquals(listOf("-", "a.jpg", "b.jpg"), group(rows(activity, 0)))
        // The text files are Documents (text/plain): their group is on the last page.
        val noteRows = rows(activity, 3)
        assertEquals(listOf("-", "n1.txt", "n2.txt"), group(noteRows))

        // One copy per group starts selected; unselecting both empties the button (clearDeleteProgress), one back fills it (fillDeleteProgress).
        assertEquals(listOf(false, true), noteRows.drop(1).map(::checked).sorted())
        // With one copy selected in each group, the bar is full.
        assertEquals(bar.max, bar.progress)
        // Unchecks the selected note, leaving only the image group with a selection.
        noteRows.drop(1).first(::checked).performClick()
        val imageCopy = rows(activity, 0).drop(1).first(::checked)
        // Unchecking the last selected copy leaves nothing selected, so the bar drops to 0.
        // Checking it again fills the bar.
        imageCopy.performClick()
        assertEquals(0, bar.progress)
        imageCopy.performClick()
        assertEquals(bar.max, bar.progress)

        activity.findViewById<View>(R.id.rlProgressView).performClick()
        // Confirms the delete in the dialog that the control opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvDeleteFile).performClick()
        assertTrue(TestSupport.frames(activity, 3000) { shadowOf(activity).peekNextStartedActivity() != null })
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        // Only the re-checked image copy was selected, so the count is 1 and both notes survive.
        assertEquals(1, result.getIntExtra(CleanerState.deleteCountKey, -1))
        assertEquals(1, images.count { !it.exists() })
        assertEquals(name(imageCopy), images.first { !it.exists() }.name)
        assertTrue(unique.exists() && notes.all { it.exists() })
    }

    @Test
    fun aTurnedScreenScansAgainAndListsTheCopies() {
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM").apply { mkdirs() }
        listOf("a.jpg", "b.jpg").forEach { File(dcim, it).writeBytes(ByteArray(2048) { 7 }) }
        val screen = Robolectric.buildActivity(DuplicateInitialActivity::class.java).setup()
        assertTrue(TestSupport.frames(screen.get(), 5000) { screen.get().findViewById<View>(R.id.tblDuplicateData).isShown })
        // Android re-creates the screen, and the pages it held, on a turn.
        screen.recreate()
        val again = screen.get()
        assertTrue(TestSupport.frames(again, 5000) { again.findViewById<View>(R.id.tblDuplicateData).isShown })
        // The rebuilt screen has to scan again and list the same group.
        assertEquals(listOf("-", "a.jpg", "b.jpg"), group(rows(again, 0)))
    }

    @Test
    fun withNoCopiesTheResultScreenOpensWithNoCount() {
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM").apply { mkdirs() }
        // Two images with different content, so the scan finds no group.
        File(dcim, "a.jpg").writeBytes(ByteArray(2048) { 7 })
        File(dcim, "c.jpg").writeBytes(ByteArray(2048) { 9 })
        val activity = Robolectric.buildActivity(DuplicateInitialActivity::class.java).setup().get()
        // With no copies, the screen goes straight to the result without showing tabs.
        assertTrue(TestSupport.frames(activity, 5000) { shadowOf(activity).peekNextStartedActivity() != null })
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        assertEquals(CleanerState.typeJunk, result.getIntExtra(CleanerState.senderKey, -1))
        // The extra is present and reads 0, not the -1 default.
        assertEquals(0, result.getIntExtra(CleanerState.deleteCountKey, -1))
    }
}
