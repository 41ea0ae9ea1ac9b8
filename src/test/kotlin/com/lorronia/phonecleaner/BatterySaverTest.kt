/*
 * Exercises BatterySaverActivity and the battery path of ProcessingActivity under Robolectric.
 * Before each test, device() sets Bluetooth on, auto-rotate on, automatic brightness and a sticky
 * battery broadcast, which the screen reads when it opens. One test follows the tint of the
 * Bluetooth and rotation icons through state changes and checks that destroying the screen removes
 * both of its watches. The other two press Optimize, pump ProcessingActivity's frames until it
 * starts TaskFinishedActivity, and then read back the system settings, volumes and Bluetooth state
 * it changed.
 */
package com.lorronia.phonecleaner

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.BatteryManager
import android.provider.Settings
import android.widget.TextView
import app.util.CleanerState
import com.lorronia.phonecleaner.activities.BatterySaverActivity
import com.lorronia.phonecleaner.activities.ProcessingActivity
import com.lorronia.phonecleaner.activities.TaskFinishedActivity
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
import org.robolectric.shadows.ShadowBluetoothAdapter

/** Battery saver: level and Bluetooth/auto-rotate icons, and Optimize through ProcessingActivity's battery mode. */
@RunWith(RobolectricTestRunner::class)
class BatterySaverTest {
    /**
     * Getters, so they are read again on every access instead of being captured when the test
     * object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val resolver get() = app.contentResolver
    private val bluetooth get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun device() {
        shadowOf(bluetooth).setEnabled(true)
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        // Level 37 of scale 50 gives 37 / 50 = 74%, the percentage the first test expects.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50))
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so any receivers and observers
     * registered in those stages are live.
     */
    private fun openScreen() = Robolectric.buildActivity(BatterySaverActivity::class.java, Intent(app, BatterySaverActivity::class.java)).setup()
    private fun open() = openScreen().get()

    /** The tint on the icon above the text (the placeholder <shape> keeps it in its state, which has no getter). */
    private fun BatterySaverActivity.iconColour(id: Int): Int {
        // compoundDrawables is ordered left, top, right, bottom, so index 1 is the icon above the
        // text.
        val state = findViewById<TextView>(id).compoundDrawables[1].constantState!!
        // Reads the private mTint field by reflection; if the drawable state has no field by that
        // name, getDeclaredField throws and the test fails.
        return (state.javaClass.getDeclaredField("mTint").apply { isAccessible = true }.get(state) as ColorStateList).defaultColor
    }

    /** Android hands a receiver the context that registered it (here the screen); Robolectric would hand it its
     *  ContextImpl, so the state change is delivered to the screen's receivers as Android does. */
    private fun BatterySaverActivity.bluetoothTurned(state: Int) {
        val change = Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
        // Only receivers whose filter lists ACTION_STATE_CHANGED get the intent, and each is
        // called directly with the screen as its context.
        shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(change.action) }
            .forEach { it.broadcastReceiver.onReceive(this, change) }
    }

    @Test
    fun showsLevelAndIconsThatFollowBluetoothAndRotation() {
        val screen = openScreen()
        val a = screen.get()
        // The expected on and off colours come from the app's own colour resources.
        val on = a.getColor(R.color.icon_on_tint)
        val off = a.getColor(R.color.gray)
        assertEquals("74%", a.findViewById<TextView>(R.id.tvBatteryPercentage).text.toString())
        assertEquals(on, a.iconColour(R.id.tvBlueTooth))
        assertEquals(on, a.iconColour(R.id.tvAutoRotate))

        // Bluetooth changes reach the screen through its receiver and rotation changes through
        // Settings; idle() then runs the main-thread work they queued before the tints are read.
        a.bluetoothTurned(BluetoothAdapter.STATE_OFF)
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        TestSupport.idle()
        assertEquals(off, a.iconColour(R.id.tvBlueTooth))
        assertEquals(off, a.iconColour(R.id.tvAutoRotate))

        a.bluetoothTurned(BluetoothAdapter.STATE_ON)
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        TestSupport.idle()
        assertEquals(on, a.iconColour(R.id.tvBlueTooth))
        assertEquals(on, a.iconColour(R.id.tvAutoRotate))

        // Leaving the screen stops both watches.
        screen.pause().stop().destroy()
        // An empty observer list and no matching receiver show that destroy removed both watches.
        assertTrue(shadowOf(resolver).getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
    }

    @Test
    fun optimizeTurnsTheBatteryDrainsOffAndShowsTheResult() {
        // Both volumes start above zero, so the zero readings later show that Optimize lowered
        // them.
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val a = open()
        // The click starts ProcessingActivity with the audio sender type and leaves the battery
        // screen open.
        a.findViewById<android.view.View>(R.id.rlBatteryOptimize).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ProcessingActivity::class.java.name, next.component!!.className)
        assertEquals(CleanerState.typeAudio, next.getIntExtra(CleanerState.senderKey, 0))
        assertFalse(a.isFinishing)

        val p = Robolectric.buildActivity(ProcessingActivity::class.java, next).setup().get()
        var result: Intent? = null
        // frames pumps the processing screen for up to 6000 ms until it starts another activity;
        // the lambda keeps that intent in result.
        assertTrue(TestSupport.frames(p, 6000) { result = shadowOf(p).nextStartedActivity; result != null })
        assertEquals(TaskFinishedActivity::class.java.name, result!!.component!!.className)
        // Optimize turns auto-rotate off, sets a 15000 ms (15 s) screen timeout, switches to
        // manual brightness at level 1, mutes music and alarm, and turns Bluetooth off.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))
        assertEquals(15000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertFalse(bluetooth.isEnabled)

        val done = Robolectric.buildActivity(TaskFinishedActivity::class.java, result).setup().get()
        // The result screen must show the battery_optimized string among its visible texts.
        assertTrue(TestSupport.visibleTexts(done.window.decorView).contains(done.getString(R.string.battery_optimized)))
    }

    @Test
    fun optimizeOnADeviceWithoutBluetoothStillShowsTheResult() {
        // With no Bluetooth adapter reported, the run must still reach the result screen.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val a = open()
        a.findViewById<android.view.View>(R.id.rlBatteryOptimize).performClick()
        val p = Robolectric.buildActivity(ProcessingActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        var result: Intent? = null
        assertTrue(TestSupport.frames(p, 6000) { result = shadowOf(p).nextStartedActivity; result != null })
        assertEquals(TaskFinishedActivity::class.java.name, result!!.component!!.className)
        // Auto-rotate is still turned off even though the device has no adapter.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))
    }
}
