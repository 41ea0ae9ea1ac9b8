/*
 * Tests the tiles of MoreFeaturesActivity. Each tile checks an AppOps grant: if it is missing, a
 * permission dialog appears, its Allow button starts the matching settings screen for a result,
 * and a result that comes back with the grant opens the tool. The second test covers a dialog that
 * was skipped and then shown again, a permission request that returns empty results, and the
 * fallback to the general all-files settings screen. reset() clears a static flag on BaseActivity
 * so its value does not carry into other tests.
 */
package com.lorronia.phonecleaner

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.util.CleanerState
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.activities.BaseActivity
import com.lorronia.phonecleaner.activities.BatterySaverActivity
import com.lorronia.phonecleaner.activities.BigFilesCleaningActivity
import com.lorronia.phonecleaner.activities.CacheCleanerActivity
import com.lorronia.phonecleaner.activities.DuplicateInitialActivity
import com.lorronia.phonecleaner.activities.MoreFeaturesActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MoreFeaturesTest {
    @After
    fun reset() {
        BaseActivity.isExternalScreenOpen = false
    }

    @Test
    fun eachTileOpensItsToolBehindItsGate() {
        val app = RuntimeEnvironment.getApplication()
        // The AppOps shadow lets each test set the mode of every op for this app's uid.
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ShadowEnvironment.addExternalDir("sdcard") // the storage volume that isExternalStorageManager() asks about
        val activity = Robolectric.buildActivity(MoreFeaturesActivity::class.java).setup().get()
        // Pops the next started activity, so each call uses it up; returns null when nothing was
        // started.
        fun opened() = shadowOf(activity).nextStartedActivity?.component?.className

        // All-files access (duplicates; big files the same way), usage access, write settings.
        for ((tile, op, message, settings, tool) in listOf(
            Gate(R.id.llDuplicateRemover, AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, R.string.storage_permission_duplicate,
                "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", DuplicateInitialActivity::class.java),
            Gate(R.id.llBigFiles, AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, R.string.storage_permission_big,
                "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", BigFilesCleaningActivity::class.java),
            Gate(R.id.llCacheCleaner, AppOpsManager.OPSTR_GET_USAGE_STATS, R.string.app_usage_msg,
                Settings.ACTION_USAGE_ACCESS_SETTINGS, CacheCleanerActivity::class.java),
            Gate(R.id.llBatterySaver, AppOpsManager.OPSTR_WRITE_SETTINGS, R.string.settings_permission_msg,
                Settings.ACTION_MANAGE_WRITE_SETTINGS, BatterySaverActivity::class.java),
        )) {
            // Without the grant: the dialog, whose Allow opens the settings screen.
            ops.setMode(op, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
            // With the op set to MODE_ERRORED the tile starts nothing and shows the dialog
            // instead.
            activity.findViewById<View>(tile).performClick()
            assertNull(opened())
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(activity.getString(message), dialog.findViewById<TextView>(R.id.tvPermissionMessage).text.toString())
            dialog.findViewById<View>(R.id.tvAllow).performClick()
            // The settings screen is started for a result; the same request is fed back through
            // receiveResult below.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(settings, request.action)
            // Drains any plain start left over, so the next opened() sees only the tool.
            opened()
            // The grant returned: the tool opens.
            ops.setMode(op, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            // The result arrives after the op was set to allowed, so the activity now opens the
            // tool.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
            assertEquals(tool.name, opened())
            // With the grant: the tile opens the tool at once.
            activity.findViewById<View>(tile).performClick()
            assertEquals(tool.name, opened())
        }

        // The CPU cooler cooled down less than 30 minutes ago: the result screen instead.
        AppPref.getInstance().setValue("coolDownTimer", System.currentTimeMillis())
        activity.findViewById<View>(R.id.llCpuCooler).performClick()
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(TaskFinishedActivity::class.java.name, result.component!!.className)
        // Default -1, so a missing sender extra fails the check.
        assertEquals(CleanerState.typeApps, result.getIntExtra(CleanerState.senderKey, -1))
    }

    @Test
    fun skipInterruptedRequestAndAMissingSettingsScreenKeepTheScreenWorking() {
        val app = RuntimeEnvironment.getApplication()
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ShadowEnvironment.addExternalDir("sdcard")
        // The grant is refused before the activity is built, so every click on the big-files tile
        // shows the dialog.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = Robolectric.buildActivity(MoreFeaturesActivity::class.java).setup().get()
        val tile = activity.findViewById<View>(R.id.llBigFiles)

        // Skip, then the tile again at once: the skipped dialog fades out, the new one stays.
        tile.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSkip).performClick()
        tile.performClick()
        val again = ShadowDialog.getLatestDialog()
        // 300 ms lets the skipped dialog's fade-out finish; the check proves the fade closed only
        // the old dialog.
        TestSupport.idle(300)
        assertTrue(again.isShowing)

        // A runtime request that was interrupted answers with no results: asked again.
        activity.onRequestPermissionsResult(CleanerState.deleteRequestCode, arrayOf(), intArrayOf())
        // Identity comparison: a different dialog must be showing, meaning the activity asked
        // again.
        assertTrue(ShadowDialog.getLatestDialog() !== again && ShadowDialog.getLatestDialog().isShowing)

        // A device without the per-app all-files screen opens the general one.
        shadowOf(app).checkActivities(true)
        val general = Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")
        shadowOf(app.packageManager).addResolveInfoForIntent(general, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AllFilesAccess" }
        })
        tile.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        assertEquals(general.action, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    /**
     * One gated tile: its view id, the AppOps op it checks, the dialog's message string, the
     * settings action Allow should start, and the tool it opens.
     */
    private data class Gate(val tile: Int, val op: String, val message: Int, val settings: String, val tool: Class<*>)
}
