package app.util

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.lorronia.phonecleaner.datalayers.serverad.OnAdLoaded

/**
 * Banner and interstitial ads. Nothing is loaded when ads are removed (REMOVE_ADS_KEY) or before
 * the consent flag (ADS_CONSENT_SET_KEY) is stored; SHOW_NON_PERSONALIZE_ADS_KEY asks for
 * non-personalized ads.
 */
object AdUtils {

    private var interstitialAd: InterstitialAd? = null

    private fun adsAllowed(): Boolean {
        val prefs = AppPref.getInstance().sharedPreferences
        return !prefs.getBoolean("REMOVE_ADS_KEY", false) && prefs.getBoolean("ADS_CONSENT_SET_KEY", false)
    }

    private fun createAdRequest(): AdRequest {
        if (!AppPref.getInstance().sharedPreferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false)) {
            return AdRequest.Builder().build()
        }
        val extras = Bundle()
        extras.putString("npa", "1")
        return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
    }

    fun loadBannerAd(activity: Activity, adView: RelativeLayout, listener: OnAdLoaded? = null) {
        if (!adsAllowed()) return
        val banner = AdView(activity)
        banner.setAdSize(AdSize.BANNER)
        banner.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
                listener?.adLoad(true)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                adView.visibility = View.GONE
                listener?.adLoad(false)
            }
        }
        adView.removeAllViews()
        adView.addView(banner)
        banner.loadAd(createAdRequest())
    }

    fun loadInterstitialAd(activity: Activity) {
        if (!adsAllowed() || interstitialAd != null) return
        InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000000", createAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    fun showInterstitialAd(activity: Activity) {
        val ad = interstitialAd ?: return
        if (!adsAllowed()) return
        // An interstitial shows once; the screens load the next one
        interstitialAd = null
        ad.show(activity)
    }

    // Called where the other screens load their ads
    fun startService(context: Context) {
        if (context is Activity) loadInterstitialAd(context)
    }
}
