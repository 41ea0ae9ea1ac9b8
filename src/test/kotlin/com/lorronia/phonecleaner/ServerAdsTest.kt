/*
 * Tests home's loadServerAds against a local StubServer whose ad JSON carries a changeStatus
 * block. TestSupport points the app's HTTP clients at that server, and androidx.startup is set up
 * before any activity is built. Home saves the response to the data file, sets isStatusChanged,
 * starts DemoActivity and finishes. The demo shows the status text, opens the store link and goes
 * back home with comeFromDemo. A home opened with that extra stays open and starts nothing.
 */
package com.lorronia.phonecleaner

import android.content.Intent
import android.widget.TextView
import app.util.DataFileHelper
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.lorronia.phonecleaner.activities.DemoActivity
import com.lorronia.phonecleaner.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** Home's loadServerAds: the server's ad settings go to the data file; a changed status opens DemoActivity. */
@RunWith(RobolectricTestRunner::class)
class ServerAdsTest {
    /**
     * Created afresh for each test in setUp.
     */
    private lateinit var server: StubServer
    private val storeUrl = "https://play.google.com/store/apps/details?id=com.example.other"

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port; baseUrl() reports the port chosen.
        server = StubServer(0).apply { start() }
        // This must happen before any activity makes a request, since the clients keep the address
        // they were built with.
        TestSupport.useServer(server)
        TestSupport.startProviders()
    }

    @After
    fun tearDown() {
        // Stopping the server and clearing the property leaves later tests with the code's own
        // addresses and new clients.
        server.stop()
        TestSupport.useServer(null)
    }

    @Test
    fun changedStatusOpensTheDemoOnceWhoseButtonsOpenTheStoreAndReturnHome() {
        server.setAdsJson("""{"isError": false, "data": [{"adsOfThisCategory": [{"name": "x"}]}],
            "changeStatus": {"description": "Our new app", "buttonText": "Other app##Install", "playStoreUrl": "$storeUrl"}}""")
        val app = RuntimeEnvironment.getApplication()
        // Consent given earlier means home's start-up also loads a banner.
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true) // consent given on an earlier run: a banner too
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits up to 3 s for home to finish after handing off.
        TestSupport.frames(home, 3000) { home.isFinishing }
        // A further 300 ms lets any start queued after finishing arrive before the list is
        // drained.
        TestSupport.frames(home, 300)
        assertTrue(home.isFinishing)
        // The data file holds the server's response as JSON that Gson reads back into
        // AdDataResponse.
        val saved = Gson().fromJson(DataFileHelper.readDataFile(app), AdDataResponse::class.java)
        assertEquals(storeUrl, saved.changeStatus!!.playStoreUrl)
        assertTrue(AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false))
        // Takes started intents until none are left, so a second start (such as a banner screen)
        // would make the list longer and fail.
        val started = generateSequence { shadowOf(home).nextStartedActivity }.toList()
        assertEquals(listOf(DemoActivity::class.java.name), started.map { it.component?.className })

        val demo = Robolectric.buildActivity(DemoActivity::class.java, started[0]).setup().get()
        assertEquals("Our new app", demo.findViewById<TextView>(R.id.tvDescription).text.toString())
        assertEquals("Other app", demo.findViewById<TextView>(R.id.tvName).text.toString())
        demo.findViewById<TextView>(R.id.tvNavigate).performClick()
        val store = shadowOf(demo).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(storeUrl, store.dataString)
        demo.findViewById<TextView>(R.id.tvSkip).performClick()
        val back = shadowOf(demo).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("comeFromDemo", false))
        assertTrue(demo.isFinishing)

        // Home opened from the demo stays, though the status is still changed.
        val again = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        // Gives this home 1.5 s in which it would finish if it were going to.
        TestSupport.frames(again, 1500)
        assertFalse(again.isFinishing)
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
