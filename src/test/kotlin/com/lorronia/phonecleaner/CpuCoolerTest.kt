/*
 * Checks that the CPU cooler lists only running user apps and that its cool-down control hands
 * over to the processing screen. Three packages are installed in the shadow package manager: one
 * plain, one marked stopped and one marked system. Only the plain one should appear in the list
 * and in the count. Tapping the control must then start ProcessingActivity with typeApps as the
 * sender.
 */
package com.lorronia.phonecleaner

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.CleanerState
import com.lorronia.phonecleaner.activities.CpuCoolerActivity
import com.lorronia.phonecleaner.activities.ProcessingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CpuCoolerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listsTheRunningUserAppsAndCoolDownOpensProcessingInCpuCoolerMode() {
        // Flags of 0, FLAG_STOPPED and FLAG_SYSTEM. Only the package with flags 0 should be
        // listed.
        for ((pkg, flags) in listOf("com.made.running" to 0, "com.made.stopped" to ApplicationInfo.FLAG_STOPPED,
                "com.made.system" to ApplicationInfo.FLAG_SYSTEM)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "App $pkg"; this.flags = flags }
            })
        }
        val activity = Robolectric.buildActivity(CpuCoolerActivity::class.java,
            Intent(app, CpuCoolerActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvJunkFiles)
        // Waits up to 3000 ms for the first row, because the list is filled after setup returns.
        assertTrue(TestSupport.frames(activity, 3000) { list.childCount > 0 })
        assertEquals(listOf("App com.made.running"), TestSupport.visibleTexts(list))
        assertEquals("1 Apps", activity.findViewById<TextView>(R.id.tvCpuApps).text.toString())

        activity.findViewById<View>(R.id.rlProgressView).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ProcessingActivity::class.java.name, next.component!!.className)
        // A default of -1 makes the check fail if the sender extra is missing.
        assertEquals(CleanerState.typeApps, next.getIntExtra(CleanerState.senderKey, -1))
    }
}
