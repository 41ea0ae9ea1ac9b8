/*
 * Drives PhoneCleanerAccessibilityService through fake settings screens under Robolectric and
 * checks which nodes it clicks, the back action it performs and the "PhoneCleaner.forceStop"
 * broadcasts it sends. show() installs a node tree as the active window root and fires a window
 * event; pressed() and sent() read back what happened. The service's modes and step are
 * companion-level statics shared by every test, so modesOff turns them off after each one. Each
 * test sets the modes first and then shows screens in the order the settings app would.
 */
package com.lorronia.phonecleaner

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import com.lorronia.phonecleaner.services.PhoneCleanerAccessibilityService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service works the app-details screens that the cache cleaner and the phone optimizer open. */
@RunWith(RobolectricTestRunner::class)
class AccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built through Robolectric so that its performGlobalAction and sendBroadcast calls are
     * recorded by the shadows.
     */
    private val service = Robolectric.buildService(PhoneCleanerAccessibilityService::class.java).create().get()

    @After
    fun modesOff() {
        // Each of these setters also puts step back to 0, so a test that ends halfway does not
        // leave the next test waiting on a second button.
        PhoneCleanerAccessibilityService.setForceStopEnabled(false)
        PhoneCleanerAccessibilityService.setPerAppCleanEnabled(false)
        PhoneCleanerAccessibilityService.setCleanCacheEnabled(false)
    }

    /** The system shows [screen] and tells the service so. */
    private fun show(screen: AccessibilityNodeInfo) {
        shadowOf(service).setRootInActiveWindow(screen)
        // The event's contents are never read: the service only looks at rootInActiveWindow.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    }

    private fun pressed(node: AccessibilityNodeInfo) = shadowOf(node).performedActions.contains(ACTION_CLICK)
    /**
     * Counts across the whole test, so later checks compare running totals: 0, then 1, then 2.
     */
    private fun sent() = shadowOf(app).broadcastIntents.count { it.action == "PhoneCleaner.forceStop" }

    @Test
    fun forceStopModePressesForceStopThenOkGoesBackAndBroadcasts() {
        val details = TestSupport.screen("Open", "Force stop", "Storage & cache")
        show(details) // no mode on: an app's details screen is left alone
        assertTrue((0 until 3).none { pressed(details.getChild(it)) })

        // setForceStopping only forwards to setForceStopEnabled; with step at 0 the "Force stop"
        // button, child 1, is the one pressed.
        PhoneCleanerAccessibilityService.setForceStopping(true)
        show(details)
        assertTrue(pressed(details.getChild(1)))
        // No broadcast yet: done() runs only once the confirmation has been pressed.
        assertEquals(0, sent())
        val confirm = TestSupport.screen("Cancel", "OK")
        // Step is now 1, so only "OK" is searched for and "Cancel" stays unpressed.
        show(confirm)
        assertTrue(pressed(confirm.getChild(1)) && !pressed(confirm.getChild(0)))
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals(1, sent())

        // An app already stopped has the button disabled: nothing to press, the walk goes on.
        val disabled = AccessibilityNodeInfo.obtain().apply { text = "Force stop"; isClickable = true; isEnabled = false }
        // findNode matches the disabled node by its text, and the service calls done() at once, so
        // a second broadcast goes out and step stays 0.
        show(TestSupport.screen().apply { shadowOf(this).addChild(disabled) })
        assertTrue(!pressed(disabled))
        assertEquals(2, sent())
    }

    @Test
    fun cacheModePressesStorageThenClearCache() {
        // Cache mode needs both flags; with only one of them set the service ignores the screen.
        PhoneCleanerAccessibilityService.setPerAppCleanEnabled(true)
        PhoneCleanerAccessibilityService.setCleanCacheEnabled(true)
        val details = TestSupport.screen("Force stop", "Storage & cache")
        // Force-stop mode is off, so "Force stop" is left alone, and "Storage & cache" matches the
        // first text findByText tries.
        show(details)
        assertTrue(pressed(details.getChild(1)) && !pressed(details.getChild(0)))
        val storage = TestSupport.screen("Clear storage", "Clear cache")
        // Step is 1, so only an exact, case-insensitive "Clear cache" match is pressed and "Clear
        // storage" is skipped.
        show(storage)
        assertTrue(pressed(storage.getChild(1)) && !pressed(storage.getChild(0)))
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals(1, sent())
    }
}
