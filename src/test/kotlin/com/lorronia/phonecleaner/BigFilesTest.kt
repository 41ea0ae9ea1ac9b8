/*
 * Tests how BigFilesCleaningActivity scans external storage for files above a size chosen on a
 * picker, how files are selected and deleted, and the result intent it sends to
 * TaskFinishedActivity. Test files get their size from RandomAccessFile.setLength, which sets the
 * length without writing any content. The scan and its list transition finish asynchronously, so
 * the tests wait with TestSupport.frames or with idle loops. reset() seeds the shared CleanerState
 * counters before each test.
 */
package com.lorronia.phonecleaner

import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.CleanerState
import com.lorronia.phonecleaner.activities.BigFilesCleaningActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import com.shawnlin.numberpicker.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class BigFilesTest {
    /**
     * deletedFileCount starts at 3 while the counts expected below are 1 and 0, so the passing
     * counts must come from this run alone.
     */
    @Before
    fun reset() {
        // As an earlier delete elsewhere in the process leaves it.
        CleanerState.deletedFileCount = 3
        CleanerState.cleanedBytes = 0L
    }

    @Test
    fun listsFilesAboveTheChosenSizeAndDeletesTheSelected() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        val big = File(dir, "backup.zip")
        // 150 × 1024 × 1024 bytes, which the button shows as 150.0 MB.
        RandomAccessFile(big, "rw").use { it.setLength(150L * 1024 * 1024) }
        // Five bytes, far below any step, so this file must survive the delete.
        val small = File(dir, "notes.zip").apply { writeText("small") }

        val activity = Robolectric.buildActivity(BigFilesCleaningActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvBigFiles)
        val bar = activity.findViewById<ProgressBar>(R.id.lpProgress)
        val button = activity.findViewById<TextView>(R.id.tvProgressText)
        fun names() = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tvItemName).text.toString()
        }
        // 100 MB+: only the large file, selected.
        assertTrue(TestSupport.frames(activity, 5000) { list.isShown && list.childCount > 0 })
        // Only the 150 MB file reaches the first step, and it starts selected, so the button shows
        // its size.
        assertEquals(listOf("backup.zip"), names())
        assertEquals("Delete (150.0 MB)", button.text.toString())

        // 200 MB+ lists nothing; back to 100 MB+ lists it again.
        activity.findViewById<View>(R.id.ivNextNumber).performClick()
        // At 200 MB+ the 150 MB file no longer qualifies, and the button shows the no_files text.
        assertTrue(TestSupport.frames(activity, 3000) { button.text == activity.getString(R.string.no_files) })
        activity.findViewById<View>(R.id.ivPreviousNumber).performClick()
        // Waits for full horizontal scale, exactly one row and a non-zero progress; the progress
        // is non-zero because the file listed again is selected.
        assertTrue(TestSupport.frames(activity, 3000) { list.scaleX == 1f && list.childCount == 1 && bar.progress > 0 })

        // The row toggles the file; with nothing selected Delete asks nothing.
        val row = list.getChildAt(0)
        row.performClick()
        // Deselecting the only file drops the progress to 0.
        assertEquals(0, bar.progress)
        // The dialog count is taken before the press, so an unchanged count shows that Delete
        // opened no dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.findViewById<View>(R.id.rlProgressView).performClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        // Selects the file again before the real delete.
        row.performClick()

        activity.findViewById<View>(R.id.rlProgressView).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvDeleteFile).performClick()
        assertTrue(TestSupport.frames(activity, 3000) { shadowOf(activity).peekNextStartedActivity() != null })
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        assertEquals(CleanerState.typeFiles, result.getIntExtra(CleanerState.senderKey, -1))
        // Exactly one file was deleted in this run, even though deletedFileCount started at 3.
        assertEquals(1, result.getIntExtra(CleanerState.deleteCountKey, -1))
        // Only the selected large file is removed.
        assertFalse(big.exists())
        assertTrue(small.exists())
    }

    @Test
    fun withNothingBigTheResultScreenOpensWithNoCount() {
        // Only a small file exists, in the storage root, so the scan has nothing to list.
        File(Environment.getExternalStorageDirectory(), "notes.zip").writeText("small")
        val activity = Robolectric.buildActivity(BigFilesCleaningActivity::class.java).setup().get()
        // The result screen opens once the scan's transition has run.
        assertTrue(TestSupport.frames(activity, 5000) { shadowOf(activity).peekNextStartedActivity() != null })
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        // The result screen gets zero deletions, not the 3 left in CleanerState.
        assertEquals(0, result.getIntExtra(CleanerState.deleteCountKey, -1))
    }

    @Test
    fun sizeStepsWaitForTheScanAndThenRebuildTheList() {
        val big = File(Environment.getExternalStorageDirectory(), "Download/backup.zip").apply { parentFile!!.mkdirs() }
        // 250 MB, so the file qualifies at both 100 MB+ and 200 MB+.
        RandomAccessFile(big, "rw").use { it.setLength(250L * 1024 * 1024) }
        // Created only: the scan has started and waits for the main thread.
        val screen = Robolectric.buildActivity(BigFilesCleaningActivity::class.java).create()
        val activity = screen.get()
        val picker = activity.findViewById<NumberPicker>(R.id.number_picker)
        // A step while the scan runs is not taken.
        activity.findViewById<View>(R.id.ivNextNumber).performClick()
        // The picker stays on its first value because the step was refused while the scan was
        // running.
        assertEquals(1, picker.value)
        // Runs the rest of the lifecycle that setup() would otherwise have run in one call.
        screen.start().postCreate(null).resume().visible()
        // The scan ends (its list appears once the screen's transition has been drawn); a step now keeps the
        // 250 MB file at 200 MB+.
        val info = activity.findViewById<View>(R.id.llDuplicateInfo)
        // Polls for up to 5 s, idling the main looper in 16 ms steps, until the info view is
        // shown.
        val end = System.currentTimeMillis() + 5000
        while (!info.isShown && System.currentTimeMillis() < end) { TestSupport.idle(16); Thread.sleep(16) }
        activity.findViewById<View>(R.id.ivNextNumber).performClick()
        // This time the step is taken: value 2 is the 200 MB+ step.
        assertEquals(2, picker.value)
        TestSupport.idle(600)
        // The rebuild has run to its end: its search dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val list = activity.findViewById<RecyclerView>(R.id.rvBigFiles)
        assertTrue(TestSupport.frames(activity, 5000) { list.isShown && list.childCount == 1 })
        assertEquals("backup.zip", list.getChildAt(0).findViewById<TextView>(R.id.tvItemName).text.toString())
        big.delete()
    }
}
