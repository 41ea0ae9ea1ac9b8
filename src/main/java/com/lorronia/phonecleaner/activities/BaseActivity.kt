/*
 * A shared base for screens: subclasses give a layout id and a consent callback, and each start
 * registers a connectivity and Wi-Fi receiver that, until ads are removed or ad consent is
 * recorded, connects Play Billing and checks owned purchases. That check feeds the ad-consent
 * flow: an owned "no_ads" item ends it, otherwise Play Store installs ask the consent SDK and EEA
 * users are routed by status, possibly into a server-fetched consent dialog, while the rest are
 * marked non-EEA. Each branch writes flags to AppPref and mostly ends in the subclass callback's
 * onDone. Companion state tracks started screens across instances to flag the app as backgrounded,
 * and a pending flag makes the next resume show an app-open ad. Helpers cover navigation, toasts,
 * memory and storage figures, size text and downloading server ad data to a file.
 */
package com.lorronia.phonecleaner.activities

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StatFs
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import app.logging.AnalyticsLogger
import app.contract.CompletionListener
import app.contract.ConsentManager
import app.contract.ResultCallback
import app.lifecycle.AppOpenAdManager
import app.util.AdUtils
import app.util.CleanerState
import app.util.DataFileHelper
import app.util.deleteTokenIfAdFree
import app.util.isInternetConnected
import app.util.roundSizeToBucket
import app.util.showUserConsentDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse
import com.common.module.storage.AppPref
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.gson.GsonBuilder
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.application.BaseApplication
import com.lorronia.phonecleaner.datalayers.retrofit.ApiInterface
import com.lorronia.phonecleaner.datalayers.retrofit.RetrofitProvider
import com.lorronia.phonecleaner.datalayers.serverad.OnAdLoaded
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.Locale

/**
 * PurchasesUpdatedListener lets the billing client report purchase-flow results to
 * onPurchasesUpdated; the ConsentManager overrides near the end react to consent choices by
 * writing flags, posting the choice or starting a purchase.
 */
abstract class BaseActivity : AppCompatActivity(), PurchasesUpdatedListener,
    ConsentManager {

    companion object {
        /**
         * Shared by every screen: set through setPending and consumed by the first onResume that
         * sees it true, so one setting yields one app-open ad request.
         */
        private var resumeCheckPending = false
        // Set while the app itself has opened an outside (settings) screen; screens clear it on return
        var isExternalScreenOpen = false
        /**
         * Holds the class name of each started screen, added in onStart and removed in onStop; two
         * started instances of one class give two entries, and a stop removes only one of them.
         */
        private val activeActivities = ArrayList<String>()
        /**
         * The no-argument Handler binds to the Looper of the thread that first touches the
         * companion, which here is a lifecycle callback on the main thread.
         */
        private val handler = Handler()

        /**
         * Lets code outside this class request an app-open ad on the next onResume of any screen.
         */
        fun setPending(pending: Boolean) {
            resumeCheckPending = pending
        }

        // Marks the app as in background when no activity of it is started
        private fun updateAdsState() {
            // Runs one second after the latest start or stop, so when one screen stops and the
            // next starts within that second the app is not flagged as backgrounded in between.
            if (activeActivities.size == 0) {
                BaseApplication.appState.isInBackground = true
            } else if (BaseApplication.appState.isInBackground) {
                BaseApplication.appState.isInBackground = false
            }
        }
    }
    /**
     * Built lazily by the receiver, connectBilling or querySkuDetails, whichever runs first;
     * checkPurchases, onPurchasesUpdated, processPurchases and launchPurchaseFlow read it
     * directly, so they must only run after one of those has built it.
     */
    private lateinit var billingClient: BillingClient

    /**
     * True while a server consent form is being fetched or shown, which stops applyConsentStatus
     * from starting a second fetch; cleared by loadConsent, by setConsentFlowActive(false) or when
     * the fetch fails.
     */
    private var consentFlowActive = false
    /**
     * True from the enqueue in fetchPrivacyConsent until its response or failure arrives, and
     * readable through isConsentRequestInFlight.
     */
    private var consentRequestInFlight = false

    /**
     * Kept so the next showToast or cancelToast can cancel the toast still on screen.
     */
    private var toast: Toast? = null
    /**
     * Registered in onStart and unregistered in onStop, so it only acts while this screen is
     * started, once for each connectivity or Wi-Fi state broadcast.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Despite its name, consentStatus holds the REMOVE_ADS_KEY flag; once it is true the
            // receiver does nothing at all.
            val consentStatus = AppPref.getInstance().sharedPreferences.getBoolean(
                "REMOVE_ADS_KEY",
                false
            )
            if (!consentStatus) {
                // Once ad consent has been recorded, connectivity changes no longer trigger a
                // billing check.
                val useAdsKey = AppPref.getInstance().sharedPreferences.getBoolean(
                    "ADS_CONSENT_SET_KEY",
                    false
                )
                if (!useAdsKey) {
                    // The qualified property reference is needed because inside the anonymous
                    // receiver an unqualified isInitialized check would not reach the activity's
                    // lateinit field.
                    if (!this@BaseActivity::billingClient.isInitialized) {
                        // Initialize the billing client
                        billingClient = BillingClient.newBuilder(this@BaseActivity)
                            .setListener(this@BaseActivity)
                            .enablePendingPurchases()
                            .build()
                    }
                    // If the client is already connected nothing happens, so checkPurchases runs
                    // only from the setup callback of a fresh connection.
                    if (!billingClient.isReady) {
                        billingClient.startConnection(object : BillingClientStateListener {
                            override fun onBillingSetupFinished(billingResult: BillingResult) {
                                // A non-OK setup result ends the flow here without calling the
                                // consent callback.
                                if (billingResult.responseCode == BillingResponseCode.OK) {
                                    // Billing client is ready, proceed with your query
                                    checkPurchases()
                                }
                            }

                            // A dropped connection is ignored; isReady turns false, so the next
                            // broadcast reconnects.
                            override fun onBillingServiceDisconnected() {
                            }
                        })
                    }
                }
            }
        }
    }
    /**
     * One Runnable instance per screen so removeCallbacks in markStarted and markStopped can
     * cancel the copy this screen posted earlier.
     */
    private val refreshAdsTask = Runnable { updateAdsState() }

    private var permissions = emptyArray<String>()
    /**
     * Subclasses can match onRequestPermissionsResult against this code, read through
     * getPermissionRequestCode, for requests made by requestPermissions2.
     */
    private val permissionRequestCode = 1210


    /**
     * Returning null makes onCreate skip both the status bar color and setContentView.
     */
    protected abstract fun getLayoutResId(): Int?

    protected abstract fun getConsentCallback(): ResultCallback?



    private fun checkPlayStoreConsent() {
        // Only installs flagged IS_FROM_PLAY_STORE go through the consent SDK; every other install
        // is treated as non-EEA without a network call.
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean(
            "IS_FROM_PLAY_STORE",
            false
        )
        if (isFromPlayStore) {

            val consentInformation = ConsentInformation.getInstance(this@BaseActivity)

            // The update runs asynchronously; exactly one of the two listener methods later
            // decides how consent is applied.
            consentInformation.requestConsentInfoUpdate(
                arrayOf("pub-0000000000000000"),
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // User's consent status successfully updated.
                        val consentInformation = ConsentInformation.getInstance(baseContext)
                        // Users in the EEA, or whose location cannot be told, get status-based
                        // handling; all others are recorded as non-EEA with consent set.
                        if (consentInformation.isRequestLocationInEeaOrUnknown) {
                            applyConsentStatus(consentStatus)
                        } else {
                            applyNonEeaConsent()
                        }
                    }

                    // On failure no flags are written, so ADS_CONSENT_SET_KEY keeps its earlier
                    // value, but the callback still fires so the screen can continue.
                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        // User's consent status failed to update.
                        val consentCallback = getConsentCallback()
                        consentCallback?.onDone()
                    }
                })
        } else {
            applyNonEeaConsent()
        }
    }
    /**
     * Checks owned in-app items for "no_ads" first and only falls through to the ad-consent check
     * when none is found.
     */
    private fun checkPurchases() {
        if (!billingClient.isReady) {
            // Billing client is not ready, handle accordingly
            getConsentCallback()?.onDone()
            return
        }

        // queryPurchases answers synchronously from the Play Store's cached list of owned in-app
        // items.
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val purchases = purchasesResult.purchasesList!!

        // An empty list calls onDone here and then still reaches checkPlayStoreConsent at the end
        // of the method.
        if (purchases.isEmpty()) {
            // No purchases found
            // Proceed with ad consent handling
            getConsentCallback()?.onDone()
        } else {
            // Process purchases
            for (purchase in purchases) {
                // Only a "no_ads" entry ends the method early; other SKUs are skipped and the loop
                // continues.
                when (purchase.sku) {
                    "no_ads" -> {
                        // Unlike processPurchases, this branch does not look at purchaseState or
                        // acknowledgement: any owned "no_ads" entry writes the ad-free flags,
                        // after which the receiver's REMOVE_ADS_KEY check stops all further
                        // billing checks.
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                        deleteTokenIfAdFree()
                        getConsentCallback()?.onDone()
                        return // Ads are removed, no further checks needed
                    }
                }
            }
        }
        // Reached when the list held only other SKUs, and also after the empty-list branch above.
        checkPlayStoreConsent()
    }
    /**
     * Every path marks the user as EEA; a known status is stored in the SDK and flags, while
     * UNKNOWN hands the decision to a server-fetched consent dialog.
     */
    private fun applyConsentStatus(consentStatus: ConsentStatus) {
        AppPref.getInstance().setValue("EEA_USER", true)
        when (consentStatus) {
            // This branch does not reset SHOW_NON_PERSONALIZE_ADS_KEY, so a value set earlier by
            // the NON_PERSONALIZED branch stays.
            ConsentStatus.PERSONALIZED -> {
                ConsentInformation.getInstance(baseContext)
                    .setConsentStatus(ConsentStatus.PERSONALIZED)
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                getConsentCallback()?.onDone()
            }

            ConsentStatus.NON_PERSONALIZED -> {
                ConsentInformation.getInstance(baseContext)
                    .setConsentStatus(ConsentStatus.NON_PERSONALIZED)
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                AppPref.getInstance()
                    .setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
                getConsentCallback()?.onDone()
            }

            ConsentStatus.UNKNOWN -> {
                // No callback or an active form means nothing happens and onDone is not called
                // here; when the form is fetched, the callback goes to the dialog instead.
                if (!consentFlowActive && getConsentCallback() != null) {
                    fetchConsentForm(getConsentCallback())
                }
            }

            else -> {}
        }
    }

    /**
     * Non-EEA users need no prompt, so consent is marked as set at once.
     */
    private fun applyNonEeaConsent() {
        AppPref.getInstance().setValue("EEA_USER", false)
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        val consentCallback = getConsentCallback()
        consentCallback?.onDone()
    }

    /**
     * Called by the billing library after launchBillingFlow finishes, whether it succeeded, was
     * cancelled or failed.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        when {
            // An OK result with a null list falls through to the else branch.
            billingResult.responseCode == BillingResponseCode.OK && purchases != null -> {
                processPurchases(purchases)
            }
            // For an item already owned, the owned list is queried again so that the existing
            // "no_ads" purchase is processed as a fresh one would be.
            billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val queryPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                val purchases1 = queryPurchasesResult.purchasesList
                if (purchases1 != null) {
                    processPurchases(purchases1) // Process the owned purchases
                }
            }
            else -> {
                // Handle other error codes
                val consentCallback = getConsentCallback()
                // Covers every other code, such as a user cancel, so the screen still leaves its
                // waiting state.
                consentCallback?.onDone()// Remember to return users to a valid app state.
            }
        }
    }

    /**
     * One shared listener for every acknowledgePurchase call made in processPurchases.
     */
    private val acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
        onPurchaseAcknowledged(billingResult)
    }

    /**
     * A non-OK result changes no flags and skips the callback; the purchase stays unacknowledged
     * and is handled again the next time processPurchases sees it.
     */
    private fun onPurchaseAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            // Handle successful acknowledgement
            AppPref.getInstance().setValue("EEA_USER", false)
            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
            deleteTokenIfAdFree()
            AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
            val consentCallback = getConsentCallback()
            consentCallback?.onDone()
        }
    }






    /**
     * Called from querySkuDetails' async query; an error or a null list does nothing, and only the
     * "no_ads" SKU opens a purchase flow.
     */
    private fun handleSkuDetails(
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        if (skuDetailsList == null || billingResult.responseCode != BillingResponseCode.OK) {
            return
        }
        for (skuDetails in skuDetailsList) {
            val sku = skuDetails.sku
            if ("no_ads" == sku) {
                launchPurchaseFlow(skuDetails)
            }
        }
    }

    /**
     * The outcome of this flow arrives later in onPurchasesUpdated.
     */
    private fun launchPurchaseFlow(skuDetails: SkuDetails) {
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        billingClient.launchBillingFlow(this, params)
    }

    /**
     * Common Methods
     */

    fun navigateToDifferentScreen(
        nextScreenIntent: Intent,
        view: View? = null,
        sharedElementName: String = "",
        animationRequired: Boolean = true,
        animationLeftToRight: Boolean = false,
        showInterstitial: Boolean = false,
        enterAnim: Int = R.anim.enter_from_right,
        exitAnim: Int = R.anim.exit_to_left
    ) {
        try {
            // With a view, the shared-element transition is used; enterAnim, exitAnim and
            // showInterstitial are ignored in this branch, and animationLeftToRight only decides
            // whether this screen finishes.
            if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val pairs = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, sharedElementName)
                this.startActivity(nextScreenIntent, pairs.toBundle())
                if (animationLeftToRight) {
                    finish()
                }
            } else {
                // For example, navigateToDifferentScreen(intent, showInterstitial = true) lands
                // here: it starts the screen, applies the default slide animations, shows an
                // interstitial and keeps this screen open.
                this.startActivity(nextScreenIntent)
                if (animationRequired) {
                    overridePendingTransition(enterAnim, exitAnim)
                }
                if (showInterstitial) {
                    AdUtils.showInterstitialAd(this)
                }
                if (animationLeftToRight) {
                    finish()
                }
            }
        } catch (e: Exception) {
            // Failures such as a missing target activity are printed and swallowed, so the caller
            // gets no signal.
            e.printStackTrace()
        }
    }


    /**
     * Cancels only the last toast made by this screen's showToast.
     */
    fun cancelToast() {
        if (toast != null) {
            toast!!.cancel()
        }
    }

    /**
     * shouldShow defaults to false, so showToast("Done") only cancels the toast on screen and
     * shows nothing; the toast is shown only when the caller passes true.
     */
    fun showToast(
        message: String,
        shouldShow: Boolean = false,
        duration: Int = Toast.LENGTH_LONG,
        gravity: Int = Gravity.CENTER
    ) {
        cancelToast()
        if (shouldShow) {
            toast = Toast.makeText(this, message, duration)
            toast?.setGravity(gravity, 0, 0)
            toast?.show()
        }
    }

    fun requestPermissions2() {
        // Requests whatever the permissions array holds, tagged with permissionRequestCode.
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
    }

    fun setConsentRequestInFlight(consentRequestInFlight: Boolean) {
        this.consentRequestInFlight = consentRequestInFlight
    }

    /**
     * getLayoutResId is called twice here, so it must return the same value each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning null here also skips the status bar color below.
        if (getLayoutResId() == null) return
        applyStatusBarColor()
        getLayoutResId()?.let { setContentView(it) }
    }

    override fun onResume() {
        super.onResume()
        if (resumeCheckPending) {
            resumeCheckPending = false
            // getInstance may return null, in which case the safe call shows nothing; the three
            // AppPref flags are read at the moment of the resume.
            AppOpenAdManager.getInstance(BaseApplication.appState.application)
                ?.showAd(
                    AppPref.getInstance().sharedPreferences.getBoolean(
                        "IS_FROM_PLAY_STORE",
                        false
                    ), true,
                    AppPref.getInstance().sharedPreferences.getBoolean(
                        "ADS_CONSENT_SET_KEY",
                        false
                    ), AppPref.getInstance().sharedPreferences.getBoolean(
                        "SHOW_NON_PERSONALIZE_ADS_KEY",
                        false
                    )
                )
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration here pairs with the unregister in onStop; registering on start and not on
        // create keeps each register and unregister matched.
        registerConnectivityReceiver()
        markStarted()
    }

    override fun onStop() {
        super.onStop()
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this relies on onStart having run for this instance.
        unregisterReceiver(connectivityReceiver)
        markStopped()
    }

    /**
     * Picks the scale from the raw value: 1000 gives "1000 KB", 1024 gives "1024 KB" because the
     * bound is inclusive, 2048 gives "2.0 Mb" and 3,145,728 gives "3.0 Gb".
     */
    fun formatSize(size: Long): String {
        var suffix: String? = null
        var sizeStr = ""
        val sizeKb = 1024.0
        val sizeMb = sizeKb * sizeKb
        when {
            size <= sizeKb -> {
                sizeStr = size.toString()
                suffix = " KB"
            }
            size <= sizeMb -> {
                sizeStr = formatOneDecimal(size / sizeKb)
                suffix = " Mb"
            }
            else -> {
                sizeStr = formatOneDecimal(size / sizeMb)
                suffix = " Gb"
            }
        }
        return sizeStr + suffix
    }


    /**
     * Locale.US keeps a dot as the decimal separator on every device; for example 2.46 becomes
     * "2.5".
     */
    fun formatOneDecimal(d: Double): String {
        // Formats to one decimal place
        return String.format(Locale.US, "%.1f", d)
    }

    /**
     * Looks the framework dimension up by name and returns 0 when the id is not found.
     */
    open fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * totalMem is in bytes, so 4,000,000,000 becomes 3.725 GiB and prints as "3.7 GB".
     */
    fun getTotalMemoryText(): String {
        val actManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        actManager.getMemoryInfo(memInfo)
        val totalRam = memInfo.totalMem
        return formatBytes(totalRam)
    }

    /**
     * Result is in bytes: total RAM minus what the system reports as available.
     */
    fun getUsedMemory(): Long {
        val actManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        actManager.getMemoryInfo(memInfo)
        return memInfo.totalMem - memInfo.availMem
    }

    /**
     * The raw size of the data partition goes through roundSizeToBucket before it is returned.
     */
    val totalDataSpace: Long
        get() {
            val dataDir = Environment.getDataDirectory()
            return dataDir.totalSpace.roundSizeToBucket()
        }

    /**
     * Scales by powers of 1024 and the first threshold reached wins: 1536 gives "1.5 KB", 500
     * gives "500.0 B", 5,368,709,120 gives "5.0 GB".
     */
    fun formatBytes(bytes: Long): String {
        val suffix: String
        val size: Double
        val sizeKb = 1024.0
        val sizeMb = sizeKb * sizeKb
        val sizeGb = sizeMb * sizeKb
        val sizeTb = sizeGb * sizeKb
        val sizePb = sizeTb * sizeKb
        val sizeEb = sizePb * sizeKb
        when {
            bytes >= sizeEb -> {
                suffix = " Eb"
                size = bytes / sizeEb
            }
            bytes >= sizePb -> {
                suffix = " Pb"
                size = bytes / sizePb
            }
            bytes >= sizeTb -> {
                suffix = " TB"
                size = bytes / sizeTb
            }
            bytes >= sizeGb -> {
                suffix = " GB"
                size = bytes / sizeGb
            }
            bytes >= sizeMb -> {
                suffix = " MB"
                size = bytes / sizeMb
            }
            bytes >= sizeKb -> {
                suffix = " KB"
                size = bytes / sizeKb
            }
            else -> {
                suffix = " B"
                size = bytes.toDouble()
            }
        }
        return formatOneDecimal(size) + suffix
    }

    /**
     * availMem is in bytes, so this returns KiB; 2 GiB available gives 2,097,152.
     */
    fun getAvailableMemory(): Int {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val ai = ActivityManager.MemoryInfo()
        am.getMemoryInfo(ai)
        return (ai.availMem / 1024).toInt()
    }

    /**
     * Despite the name, the value is totalMem / 1024, that is KiB: 8 GiB of RAM gives 8,388,608.
     */
    val totalMemoryMb :Int
        get() {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val ai = ActivityManager.MemoryInfo()
            am.getMemoryInfo(ai)
            return (ai.totalMem / 1024).toInt()
        }

    /**
     * Multiplies the bucketed data-partition size by 1024 and subtracts the external storage's
     * free bytes (available blocks times block size); what unit the first term is in depends on
     * roundSizeToBucket.
     */
    val usedStorage: Long
        get() {
            val statFs = StatFs(Environment.getExternalStorageDirectory().path)

            val blockSize = statFs.blockSizeLong
            val availableBlocks = statFs.availableBlocksLong

            return (totalDataSpace * 1024 - availableBlocks * blockSize)
        }
    /**
     * File.listFiles returns null when the path is not a directory or cannot be read.
     */
    val externalFiles: Array<File>?
        get() = Environment.getExternalStorageDirectory().listFiles()

    /**
     * Only "no_ads" entries are examined; the callback fires only for an acknowledged purchase,
     * directly here or later through acknowledgeListener.
     */
    fun processPurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if ("no_ads" == purchase.sku) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        // A new purchase has to be acknowledged first; the ad-free flags are
                        // written in onPurchaseAcknowledged only when that succeeds.
                        if (!purchase.isAcknowledged) {
                            val params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()

                            billingClient.acknowledgePurchase(params, acknowledgeListener)
                        } else {
                            AppPref.getInstance().setValue("EEA_USER", false)
                            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                            deleteTokenIfAdFree()
                            getConsentCallback()?.onDone()
                        }
                    }
                    // A pending payment only sets a flag; no callback fires until a later update
                    // reports it as purchased.
                    Purchase.PurchaseState.PENDING -> {
                        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", true)
                    }
                    // An unspecified state resets the ad-free flags and marks consent as set,
                    // again without calling the callback.
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", false)
                        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)

                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Sets or clears the given bits: flags 0b0101 with bits 0b0100 and on=false give 0b0001;
     * assigning the attributes back is what makes the window apply the change.
     */
    @Suppress("DEPRECATION")
    open fun setWindowFlag(
        activity: Activity, bits: Int, on: Boolean
    ) {

        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Connects every time, even if already connected, and on success processes the owned
     * purchases; a failed setup or a disconnect is ignored.
     */
    fun connectBilling() {
        if (!::billingClient.isInitialized) {
            // Initialize the billing client
            billingClient = BillingClient.newBuilder(this@BaseActivity)
                .setListener(this@BaseActivity)
                .enablePendingPurchases()
                .build()
        }
        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    val queryPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    val purchases = queryPurchasesResult.purchasesList

                    if (purchases != null) { // Ensure purchases is not null
                        processPurchases(purchases) // Process the purchases

                    }
                }
            }
            override fun onBillingServiceDisconnected() {

            }
        })
    }

    /**
     * Runs in two passes when needed: if the client is not ready it connects, and on an OK setup
     * it calls itself again, which then takes the ready branch; a failed setup stops silently.
     */
    fun querySkuDetails() {
        if (!::billingClient.isInitialized) {
            // Initialize the billing client
            billingClient = BillingClient.newBuilder(this@BaseActivity)
                .setListener(this@BaseActivity)
                .enablePendingPurchases()
                .build()
        }
        // Ensure the billing client is ready
        if (billingClient.isReady) {
            // List of product SKUs to query
            val skuList = ArrayList<String>()
            skuList.add("no_ads")
            // Create the SkuDetailsParams object
            val params = SkuDetailsParams.newBuilder()

            // Set the SKU list and type
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

            // Query SKU details
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                handleSkuDetails(billingResult, skuDetailsList)
            }
        } else {
            // If not, start a connection to Google Play
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        // Billing client is ready, proceed with your query
                        querySkuDetails()
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    fun setConsentFlowActive(consentFlowActive: Boolean) {
        this.consentFlowActive = consentFlowActive
    }

    /**
     * Lays content out under the status bar; clearing FLAG_TRANSLUCENT_STATUS lets the transparent
     * statusBarColor take effect.
     */
    open fun applyImmersiveMode() {
        val decorView = window.decorView
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(
                this,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                false
            )
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    fun getPermissions(): Array<String> {
        return permissions
    }

    fun getPermissionRequestCode(): Int {
        return permissionRequestCode
    }

    /**
     * Consent callbacks
     */
    override fun loadConsent() {
        // Clearing the flag lets a later UNKNOWN consent status fetch the form again.
        consentFlowActive = false
    }

    override fun saveConsent(consent: Consent) {
        // Opens the privacy-policy address from the consent data in whatever app handles
        // ACTION_VIEW.
        val url = consent.data?.account?.urlPp
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun clearConsent() {
        // Starts the purchase path for "no_ads"; the result comes back through onPurchasesUpdated.
        querySkuDetails()

    }

    override fun requestConsent(complete: ResultCallback) {
        // The non-personalized choice is posted as "button2" and stored in both the SDK and
        // AppPref before the caller is released.
        postConsentSelection("button2")
        ConsentInformation.getInstance(baseContext)
            .setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        AppPref.getInstance()
            .setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
        complete.onDone()

    }

    override fun showConsentForm(complete: ResultCallback) {
        // The personalized choice clears SHOW_NON_PERSONALIZE_ADS_KEY, posts "button1" and marks
        // consent as set.
        ConsentInformation.getInstance(baseContext)
            .setConsentStatus(ConsentStatus.PERSONALIZED)
        AppPref.getInstance()
            .setValue("SHOW_NON_PERSONALIZE_ADS_KEY", false)
        postConsentSelection("button1")
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        complete.onDone()
    }

    fun isConsentRequestInFlight(): Boolean {
        return consentRequestInFlight
    }

    /**
     * Posts the choice without waiting on it: both callbacks are empty, so a failed post is
     * neither retried nor reported.
     */
    private fun postConsentSelection(selection: String) {
        val postParams = HashMap<String, Any>()
        postParams[CleanerState.buttonKey] = selection
        postParams[CleanerState.packageNameKey] = packageName
        postParams[CleanerState.accountNameKey] = "exampleAccount"

        RetrofitProvider.createConsentService(ApiInterface::class.java)
            .postSelection(postParams)
            .enqueue(object : Callback<ConsentResponse> {
                override fun onFailure(call: Call<ConsentResponse>, t: Throwable) {}
                override fun onResponse(
                    call: Call<ConsentResponse>,
                    response: Response<ConsentResponse>
                ) {
                }
            })
    }

    private fun applyStatusBarColor() {
        // Uses the theme-aware getColor overload, which needs API 23 or later.
        window.statusBarColor = resources.getColor(R.color.start_color, null)
    }

    /**
     * Broadcast Receivers
     */
    private fun registerConnectivityReceiver() {
        // Listens for network connectivity changes and Wi-Fi on/off changes, both routed to
        // connectivityReceiver.
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        registerReceiver(connectivityReceiver, filter)
    }

    private fun markStarted() {
        // The entry is added before the delayed check is rescheduled, so the check that runs sees
        // this screen as started.
        activeActivities.add(javaClass.name)
        handler.removeCallbacks(refreshAdsTask)
        handler.postDelayed(refreshAdsTask, 1000)
    }

    private fun markStopped() {
        // remove drops one matching entry; if another instance of the same class is still started,
        // the list keeps its entry.
        activeActivities.remove(javaClass.name)
        handler.removeCallbacks(refreshAdsTask)
        handler.postDelayed(refreshAdsTask, 1000)
    }

  fun showConsentDialog(
        isEEAUser: Boolean, complete: ResultCallback?, consent: Consent
    ) {
        // Hands this activity to showUserConsentDialog along with the consent data and the
        // caller's callback.
        showUserConsentDialog(isEEAUser, complete, consent, this)
    }

    /**
     * Fetches the consent data into CleanerState.consent; privacy.onComplete fires only on a
     * response, and a failure just clears the in-flight flag.
     */
    fun fetchPrivacyConsent(privacy: CompletionListener) {
        val postParams = HashMap<String, Any>()
        postParams["appName"] = getString(R.string.app_name)
        postParams["accountName"] = "exampleAccount"

        val consentCall = RetrofitProvider.createConsentService(ApiInterface::class.java)
            .getConsent(postParams)
        // Set before enqueue so a check of isConsentRequestInFlight right after this call already
        // reads true.
        consentRequestInFlight = true
        consentCall.enqueue(object : Callback<Consent> {
                override fun onFailure(call: Call<Consent>, t: Throwable) {
                    setConsentRequestInFlight(false)
                }

                override fun onResponse(
                    call: Call<Consent>,
                    response: Response<Consent>
                ) {
                    // An error status leaves the body null, which is stored as is, and onComplete
                    // still fires.
                    CleanerState.consent = response.body()
                    privacy.onComplete()
                    setConsentRequestInFlight(false)
                }
            })
    }

    fun fetchConsentForm(callback: ResultCallback?) {
        // Set before the request so applyConsentStatus cannot start a second fetch; it stays true
        // after the dialog opens until loadConsent or setConsentFlowActive(false).
        consentFlowActive = true
        val postParams = HashMap<String, Any>()
        postParams["appName"] = getString(R.string.app_name)
        postParams["accountName"] = "exampleAccount"

        RetrofitProvider.createConsentService(ApiInterface::class.java)
            .getConsent(postParams)
            .enqueue(object : Callback<Consent> {
                override fun onFailure(call: Call<Consent>, t: Throwable) {
                    setConsentFlowActive(false)
                }

                override fun onResponse(
                    call: Call<Consent>,
                    response: Response<Consent>
                ) {
                    CleanerState.consent = response.body()
                    // An error status has no body: the flow ends as it does on a failure.
                    val consent = response.body() ?: return setConsentFlowActive(false)
                    // isEEAUser is always passed as false here, even when this fetch was started
                    // from the EEA path.
                    showConsentDialog(false, callback, consent)
                }
            })
    }

    /**
     * Ads
     */
    fun loadServerAds(listener: OnAdLoaded?) {
        // Offline, it returns before any request, and the listener gets no callback at all.
        if (!isInternetConnected()) return
        val adService =
            RetrofitProvider.createAdService(
                ApiInterface::class.java
            )
        val responseCall =
            adService.getServerAdsUsingAppKey("YOUR_APP_KEY")
        responseCall.enqueue(object : Callback<AdDataResponse> {
            override fun onFailure(call: Call<AdDataResponse>, t: Throwable) {
                listener?.adLoad(false)
                AnalyticsLogger.logEvent("error", "" + t.message)
            }

            override fun onResponse(
                call: Call<AdDataResponse>,
                response: Response<AdDataResponse>
            ) {
                // A null body, for example on an error status, ends the call without notifying the
                // listener.
                val dataResponse = response.body()
                if (dataResponse != null) {
                    try {
                        // A null data list is also left without a listener call; an empty one
                        // makes the index below throw, which the catch swallows.
                        if (dataResponse.data != null) {
                            if (!dataResponse.isError) {
                                val adDatum = dataResponse.data!![0]
                                val ads = adDatum.adsOfThisCategory


                                // Records whether the response carried a changeStatus value,
                                // whatever that value is.
                                AppPref.getInstance().setValue(
                                    "isStatusChanged",
                                    dataResponse.changeStatus != null
                                )

                                var isAdsSet = false
                                // The old file is deleted before the whole response is written
                                // back as JSON, so the file on disk holds only the latest
                                // response.
                                if (ads != null) {
                                    DataFileHelper.deleteDataFile(baseContext)
                                    val gson = GsonBuilder().create()
                                    val json = gson.toJson(dataResponse)
                                    DataFileHelper.writeDataFile(baseContext, json)
                                    isAdsSet = true
                                    listener?.adLoad(true)
                                }
                                if (!isAdsSet && listener != null) {
                                    listener.adLoad(false)
                                }
                            } else {
                                listener?.adLoad(false)
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions are printed and swallowed; if one is thrown before adLoad
                        // runs, the listener hears nothing.
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
