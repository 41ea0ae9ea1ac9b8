/*
 * Robolectric tests of TaskFinishedActivity, each opened by finished() with a sender int under
 * CleanerState.senderKey that picks the header and the cards. The junk-result test checks the
 * header text, the five card labels in order and the hidden ll4 card. It then checks the battery
 * saver card against the write-settings app op, and that both home and Back start MainActivity.
 * The cooler test shows that a cpu cooler result writes a coolDownTimer stamp to AppPref. While
 * that stamp is recent the cooler card opens a "phone is cool" result; once it is backdated by 31
 * minutes the card opens CpuCoolerActivity.
 */
package com.lorronia.phonecleaner

import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.view.View
import android.widget.TextView
import app.util.CleanerState
import com.common.module.storage.AppPref
import com.lorronia.phonecleaner.activities.BatterySaverActivity
import com.lorronia.phonecleaner.activities.CpuCoolerActivity
import com.lorronia.phonecleaner.activities.MainActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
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

/** TaskFinishedActivity: the sender's header, the other tools' cards behind their gates, home and back, the cool-down. */
@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    /**
     * The Robolectric application, used to build intents, look up strings and reach system
     * services.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() drives the activity through create, start and resume, so the header and cards are
     * filled in before any assertion reads them.
     */
    private fun finished(sender: Int) = Robolectric.buildActivity(TaskFinishedActivity::class.java,
        Intent(app, TaskFinishedActivity::class.java).putExtra(CleanerState.senderKey, sender)).setup().get()

    /**
     * nextStartedActivity pops the oldest start the shadow has not yet handed out, or gives null
     * when there is none. A null here therefore means the click started nothing, as long as
     * earlier starts were already read.
     */
    private fun TaskFinishedActivity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    private fun TaskFinishedActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun junkHeaderOtherToolsCardsGateHomeAndBack() {
        // A scanProgress sender is the junk cleaner's result.
        val a = finished(CleanerState.scanProgress)
        assertEquals(app.getString(R.string.no_junk_found), a.text(R.id.tvTaskTitle))
        // Android 11+: five cards, neither the sender (junk) nor the cache cleaner
        val cards = listOf(R.id.tv2, R.id.tv3, R.id.tv5, R.id.tv6, R.id.tv7).map { a.text(it) }
        // Card labels in the order of tv2, tv3, tv5, tv6 and tv7, so the lists are compared
        // position by position.
        val names = listOf(R.string.phone_noptimizer, R.string.scan_ndevice, R.string.battery_nsaver,
            R.string.cpu_n_cooler, R.string.duplicate_nremover).map { app.getString(it) }
        assertEquals(names, cards)
        // ll4 is the slot left out of the card list above.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll4).visibility)

        // battery saver's gate: no write-settings access -> its dialog; with it -> the tool
        val writeSettings = { mode: Int -> shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode) }
        // MODE_ERRORED denies write-settings access. The tap then starts nothing and shows a
        // dialog instead.
        writeSettings(AppOpsManager.MODE_ERRORED)
        assertNull(a.tap(R.id.ll5))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // With access allowed, the same card starts BatterySaverActivity and marks the start with
        // fromResultScreen.
        writeSettings(AppOpsManager.MODE_ALLOWED)
        val battery = a.tap(R.id.ll5)!!
        assertEquals(BatterySaverActivity::class.java.name, battery.component!!.className)
        assertTrue(battery.getBooleanExtra("fromResultScreen", false))

        // A fresh activity is used here so that the battery saver start above cannot be what
        // nextStartedActivity returns.
        assertEquals(MainActivity::class.java.name, finished(CleanerState.scanProgress).tap(R.id.llHome)!!.component!!.className)
        val back = finished(CleanerState.scanProgress)
        @Suppress("DEPRECATION") back.onBackPressed() // what Android calls on Back for this targetSdk
        // Back starts MainActivity rather than only closing the screen.
        assertEquals(MainActivity::class.java.name, shadowOf(back).nextStartedActivity.component!!.className)
    }

    @Test
    fun cpuCoolerResultStartsThirtyMinuteCoolDown() {
        // A typeApps sender is the cpu cooler's result.
        val cooled = finished(CleanerState.typeApps)
        assertEquals(app.getString(R.string.phone_cooled_down), cooled.text(R.id.tvTaskTitle))
        // The default of 0 would fail the next check, so a stamp within 60 s of now shows the
        // screen wrote it on create.
        val stamp = AppPref.getInstance().sharedPreferences.getLong("coolDownTimer", 0L)
        assertTrue(System.currentTimeMillis() - stamp < 60_000)

        // within the window the cooler card (ll6 after a junk result) shows "already cool" instead of the cooler
        val again = finished(CleanerState.scanProgress).tap(R.id.ll6)!!
        // The card reopens this screen as a cooler result instead of the tool. A default of 90
        // makes a missing extra fail the check.
        assertEquals(TaskFinishedActivity::class.java.name, again.component!!.className)
        assertEquals(CleanerState.typeApps, again.getIntExtra(CleanerState.senderKey, 90))
        // Opened from the tapped intent, just as Android would open it.
        val cool = Robolectric.buildActivity(TaskFinishedActivity::class.java, again).setup().get()
        assertEquals(app.getString(R.string.phone_is_cool), cool.text(R.id.tvTaskTitle))
        // Reaching the "already cool" screen leaves the stamp unchanged, so the window is not
        // restarted.
        assertEquals(stamp, AppPref.getInstance().sharedPreferences.getLong("coolDownTimer", 0L))

        // Backdating the stamp 31 minutes puts it outside the window, so the card goes to the
        // cooler itself.
        AppPref.getInstance().setValue("coolDownTimer", System.currentTimeMillis() - 31 * 60 * 1000L)
        val cooler = finished(CleanerState.scanProgress).tap(R.id.ll6)!!
        assertEquals(CpuCoolerActivity::class.java.name, cooler.component!!.className)
    }
}
