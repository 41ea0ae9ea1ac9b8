/*
 * Checks the consent dialog, the choices it stores and posts, and the outcomes of buying the
 * ad-free version, on the home screen and on the splash. Each test starts with a fresh StubServer
 * handed to TestSupport, an UNKNOWN consent status, inEeaOrUnknown off and no owned purchases.
 * setUp sends the sticky connectivity broadcast last, after the server and preferences are ready,
 * so the activities built afterwards receive it at once. ConsentInformation and BillingClient hold
 * this state on the class, so it would carry into the next test without the resets in both setUp
 * and tearDown.
 */
package com.lorronia.phonecleaner

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.common.module.storage.AppPref
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.lorronia.phonecleaner.activities.MainActivity
import com.lorronia.phonecleaner.activities.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** BaseActivity's consent flow (consent SDK stand-in, texts from the stand-in server) and billing, as home runs them. */
@RunWith(RobolectricTestRunner::class)
class ConsentBillingTest {
    /**
     * Created and started in setUp and stopped in tearDown, so each test sees only its own posted
     * bodies.
     */
    private lateinit var server: StubServer
    /**
     * A getter rather than a stored value, so each use reads AppPref's preferences at that moment
     * instead of a reference taken when the test object was built.
     */
    private val prefs get() = AppPref.getInstance().sharedPreferences

    @Before
    fun setUp() {
        // Resets the class-level consent and billing state, because an earlier test may have set
        // it.
        ConsentInformation.status = ConsentStatus.UNKNOWN
        ConsentInformation.inEeaOrUnknown = false
        BillingClient.ownedPurchases.clear()
        server = StubServer(0).apply { start() }
        TestSupport.useServer(server)
        TestSupport.startProviders()
        // Stored before any activity starts. HomeTest shows this key is false when nothing sets
        // it.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        // The system's sticky connectivity broadcast: BaseActivity starts billing and consent on it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Undoes setUp: stops the server, detaches it from TestSupport and clears the same class-level
     * state.
     */
    @After
    fun tearDown() {
        server.stop()
        TestSupport.useServer(null)
        ConsentInformation.status = ConsentStatus.UNKNOWN
        ConsentInformation.inEeaOrUnknown = false
        BillingClient.ownedPurchases.clear()
    }

    /**
     * setup() takes the activity through create, start and resume, so the consent flow has already
     * begun when this returns.
     */
    private fun openHome(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The launcher's way: the splash runs the same consent flow, then hands on to home. */
    private fun openViaSplash(): MainActivity {
        // Opens home the way the launcher does: it waits up to 4000 ms for the splash to start its
        // next screen, then runs 500 ms more.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity can still take
        // it on the return line.
        TestSupport.frames(splash, 4000) { shadowOf(splash).peekNextStartedActivity() != null }
        TestSupport.frames(splash, 500)
        // The splash has no consent callback: a consent dialog there would be one whose buttons throw.
        dialogWith(R.id.tvContinue)?.findViewById<View>(R.id.tvContinue)?.performClick()
        // Home is built from the intent the splash started, so it gets the same extras the splash
        // passed on.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /**
     * Picks the newest dialog that is still showing and holds the view, so an older, dismissed
     * dialog is never matched. Returns null when there is none.
     */
    private fun dialogWith(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * The banner counts as shown only when its container is visible and something was added to it.
     * A visible but empty container gives false.
     */
    private fun bannerShown(home: MainActivity) = home.findViewById<RelativeLayout>(R.id.rlAds).let { it.isShown && it.childCount > 0 }

    @Test
    fun consentDialogShowsServerTextsAndItsButtonsStoreAndPostTheChoice() {
        ConsentInformation.inEeaOrUnknown = true
        // button -> (ADS_CONSENT_SET_KEY, SHOW_NON_PERSONALIZE_ADS_KEY, posted button, banner shown)
        val cases = listOf(
            Triple(R.id.tvContinue, arrayOf(true, false), "button1"),
            Triple(R.id.tvNonPersonalize, arrayOf(true, true), "button2"),
            Triple(R.id.tvInApp, arrayOf(false, false), null),
        )
        // Each row is one button press. For example, tvNonPersonalize should store both keys as
        // true, post a body containing "button2" and show the banner.
        for ((button, flags, posted) in cases) {
            // Clears the stored choice so each row starts as a first run and the dialog shows
            // again.
            prefs.edit().remove("ADS_CONSENT_SET_KEY").remove("SHOW_NON_PERSONALIZE_ADS_KEY").remove("EEA_USER").commit()
            ConsentInformation.status = ConsentStatus.UNKNOWN
            // Taken before the screen opens, so only the post caused by this row's press is
            // counted.
            val before = server.postedBodies().size
            // The Continue row goes through the splash, so the splash path is covered as well. The
            // other rows open home directly.
            val home = if (button == R.id.tvContinue) openViaSplash() else openHome()
            assertTrue(TestSupport.frames(home, 3000) { dialogWith(R.id.tvContinue) != null })
            val dialog = dialogWith(R.id.tvContinue)!!
            assertEquals("We care about your privacy", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
            assertEquals("Yes, continue to see relevant ads", dialog.findViewById<TextView>(R.id.tvContinue).text.toString())
            assertEquals("Pay for the ad-free version", dialog.findViewById<TextView>(R.id.tvInApp).text.toString())
            assertEquals("Learn more", dialog.findViewById<TextView>(R.id.tvLearnMore).text.toString())
            assertTrue(prefs.getBoolean("EEA_USER", false))

            dialog.findViewById<View>(button).performClick()
            // One more post than before for Continue and Non-personalize, and none for In-app.
            val expectedPosts = before + if (posted != null) 1 else 0
            // Waits up to 3000 ms for both the post count and the banner state. The assertions
            // below check the result, so the return value is not used.
            TestSupport.frames(home, 3000) { server.postedBodies().size == expectedPosts && bannerShown(home) == flags[0] }
            assertFalse(dialog.isShowing)
            assertEquals(flags[0], prefs.getBoolean("ADS_CONSENT_SET_KEY", false))
            assertEquals(flags[1], prefs.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false))
            assertEquals(flags[0], bannerShown(home))
            assertEquals(expectedPosts, server.postedBodies().size)
            if (posted != null) assertTrue(server.postedBodies().last().contains("\"$posted\""))
            // No consent button counts as a purchase.
            assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        }
        // Learn more opens the privacy policy and leaves the dialog up.
        ConsentInformation.status = ConsentStatus.UNKNOWN
        // This screen opens with the preferences the In-app row left behind, with the consent key
        // still false.
        val home = openHome()
        assertTrue(TestSupport.frames(home, 3000) { dialogWith(R.id.tvLearnMore) != null })
        dialogWith(R.id.tvLearnMore)!!.findViewById<View>(R.id.tvLearnMore).performClick()
        // nextStartedActivity removes the intent from the queue, so it must be the first activity
        // started after the click.
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.example.com/privacy-policy", opened.dataString)
        assertNotNull(dialogWith(R.id.tvLearnMore))
    }

    @Test
    fun emptyConsentResponseLeavesTheAppRunning() {
        // Each response below must still let the home screen run with ads after a 1500 ms wait:
        // "{}", an empty body, and a 404 with no body.
        ConsentInformation.inEeaOrUnknown = true
        // null: the server answers 404, with no body.
        for (json in listOf("{}", "", null)) {
            // Served for the consent-text request of the home screen opened next.
            server.setConsentJson(json)
            ConsentInformation.status = ConsentStatus.UNKNOWN
            val home = openHome()
            TestSupport.frames(home, 1500)
            assertFalse(home.isFinishing)
            assertTrue(home.findViewById<View>(R.id.svAd).isShown)
        }
    }

    @Test
    fun buyAdFreeEndsUnpaidAndOwnedPurchasesPickTheLayout() {
        // inEeaOrUnknown is off, so no dialog should be needed. This waits up to 1000 ms for the
        // consent key before tapping.
        val home = openHome()
        TestSupport.frames(home, 1000) { prefs.getBoolean("ADS_CONSENT_SET_KEY", false) }
        // Online (Robolectric's active network): the buy dialog; Buy runs the purchase flow, which ends unpaid.
        home.findViewById<View>(R.id.ivInApp).performClick()
        val buy = dialogWith(R.id.tvCancel)!!
        buy.findViewById<View>(R.id.tvBuy).performClick()
        TestSupport.frames(home, 500)
        // With no owned purchase, the flow ends with the ads still in place: the ad layout and
        // banner stay, and the ad-free layout stays hidden.
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertTrue(home.findViewById<View>(R.id.svAd).isShown && bannerShown(home))
        assertFalse(home.findViewById<View>(R.id.svAdFree).isShown)

        // Pending: Buy finds the purchase owned; the flag is set, ads stay, and the next home shows the notice.
        BillingClient.ownedPurchases.add(Purchase("no_ads", Purchase.PurchaseState.PENDING, "t1"))
        home.findViewById<View>(R.id.ivInApp).performClick()
        dialogWith(R.id.tvCancel)!!.findViewById<View>(R.id.tvBuy).performClick()
        // Waits until the pending flag is stored.
        TestSupport.frames(home, 500) { prefs.getBoolean("IS_PURCHASE_PENDING", false) }
        assertTrue(prefs.getBoolean("IS_PURCHASE_PENDING", false))
        // A new home reads the pending flag when it is created, so only this second screen shows
        // the notice.
        val again = openHome()
        TestSupport.frames(again, 500)
        // The notice has a Buy button but no Cancel button, which tells it apart from the buy
        // dialog.
        assertNotNull(ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.tvBuy) != null && it.findViewById<View>(R.id.tvCancel) == null })
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertTrue(again.findViewById<View>(R.id.svAd).isShown)

        // Bought: Buy finds the purchase owned; BaseActivity acknowledges it, removes the ads, home goes ad-free.
        BillingClient.ownedPurchases[0] = Purchase("no_ads", Purchase.PurchaseState.PURCHASED, "t2")
        again.findViewById<View>(R.id.ivInApp).performClick()
        dialogWith(R.id.tvCancel)!!.findViewById<View>(R.id.tvBuy).performClick()
        // Waits up to 1000 ms for the ads to be removed.
        TestSupport.frames(again, 1000) { prefs.getBoolean("REMOVE_ADS_KEY", false) }
        assertTrue(prefs.getBoolean("REMOVE_ADS_KEY", false))
        // The same screen switches layouts without being rebuilt.
        assertTrue(again.findViewById<View>(R.id.svAdFree).isShown)
        assertFalse(again.findViewById<View>(R.id.svAd).isShown)
    }
}
