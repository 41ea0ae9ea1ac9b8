package app.lifecycle

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.lorronia.phonecleaner.application.BaseApplication
import app.logging.AnalyticsLogger
import java.util.Date

/**
 * Loads and caches one app open ad for up to four hours and shows it on the activity last started
 * or resumed.
 */
class AppOpenAdManager(private val myApplication: BaseApplication) : Application.ActivityLifecycleCallbacks {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppOpenAdManager? = null

        /**
         * The first call creates and registers the instance; later calls ignore the argument and
         * return the same one.
         */
        fun getInstance(baseApplication: BaseApplication): AppOpenAdManager? {
            if (Companion.instance == null) {
                Companion.instance = AppOpenAdManager(baseApplication)
            }
            return Companion.instance
        }

        /** Keep a reference to the current AppOpenAd to show later */
        private var appOpenAd: AppOpenAd? = null

        /** Prevent showing multiple Ads */
        private var isShowingAd = false

    }

    /**
     * Cleared when this activity itself is destroyed.
     */
    private var currentActivity: Activity? = null

    /** Keep a reference to the last loaded Ad's time for calculating expiration */
    private var loadTime: Long = 0

    init {
        myApplication.registerActivityLifecycleCallbacks(this)
    }

    /**
     * The "npa" = "1" extra is attached only when non-personalized ads are requested.
     */
    private fun createAdRequest(isNonPersonalizedAdsAllow: Boolean): AdRequest {
        // Set extra bundle to serve non-personalized ads
        val extras = Bundle()
        extras.putString("npa", "1")

        return if (isNonPersonalizedAdsAllow) {
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        } else AdRequest.Builder().build()
    }

    /**
     * Example: 4 hours gives 14,400,000 ms, so an ad loaded 3.9 h ago is fresh and one loaded 4 h
     * ago is not.
     */
    private fun isAdFresh(expirationTimeHours: Long): Boolean {
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return (dateDifference < numMilliSecondsPerHour * expirationTimeHours)
    }

    /** Request an ad unless a fresh one is already available */
    fun loadAd(
        isConsentAllow: Boolean,
        isAdsAllow: Boolean,
        isNetWorkAvailable: Boolean,
        isNonPersonalizedAdsAllow: Boolean
    ) {
        // All three flags must hold; otherwise nothing is requested and no callback fires.
        if (isConsentAllow && isAdsAllow && isNetWorkAvailable) {
            // Do not load an ad if a fresh one is already available.
            if (isAdAvailable()) return
            val loadCallback: AppOpenAd.AppOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(openAd: AppOpenAd) {
                    super.onAdLoaded(openAd)
                    // appOpenAd lives in the companion but loadTime lives in the instance. They
                    // stay paired only because one instance exists.
                    appOpenAd = openAd
                    loadTime = Date().time
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    // A failure leaves any earlier appOpenAd as it was, and nothing retries here.
                    AnalyticsLogger.logEvent("resume", "AdshowFail")
                }
            }
            val request = createAdRequest(isNonPersonalizedAdsAllow)
            AppOpenAd.load(
                myApplication,
                "ca-app-pub-0000000000000000/0000000000",
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback
            )
        }
    }


    /** Check if ad exists and is still fresh. */
    fun isAdAvailable(): Boolean {
        return appOpenAd != null && isAdFresh(4)
    }

    /** Shows the ad if one is loaded and not displayed */
    fun showAd(
        isConsentAllow: Boolean,
        isAdsAllow: Boolean,
        isNetWorkAvailable: Boolean,
        isNonPersonalizedAdsAllow: Boolean
    ) {
        // Only show ad if allowed
        if (isConsentAllow && isAdsAllow && isNetWorkAvailable) {
            // If the app open ad is already showing or none is available, load one instead.
            if (isShowingAd || !isAdAvailable()) {
                // When nothing can be shown, this call only starts a load; a later call shows the
                // ad.
                loadAd(isConsentAllow, isAdsAllow, isNetWorkAvailable, isNonPersonalizedAdsAllow)
                return
            } else {
                AnalyticsLogger.logEvent("resume", "AdshowAvail")
            }

            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    // Clearing the ad first makes isAdAvailable false, so the loadAd below really
                    // requests a new ad.
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null
                        isShowingAd = false
                        loadAd(
                            isConsentAllow,
                            isAdsAllow,
                            isNetWorkAvailable,
                            isNonPersonalizedAdsAllow
                        )
                    }

                    override fun onAdShowedFullScreenContent() {
                        isShowingAd = true
                    }

                    // After a failed show, isShowingAd stays false and the same ad is kept.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
                }

            // Requires currentActivity to be non-null, else this throws.
            appOpenAd!!.show(currentActivity!!)
            appOpenAd?.fullScreenContentCallback = fullScreenContentCallback

        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }
}
