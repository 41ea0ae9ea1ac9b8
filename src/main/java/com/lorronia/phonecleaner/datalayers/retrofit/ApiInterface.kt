/*
 * Declares the Retrofit HTTP calls that fetch consent text, fetch server ads by app key and post a
 * consent choice; each returns a Call that the caller must enqueue or execute.
 */
package com.lorronia.phonecleaner.datalayers.retrofit

import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiInterface {

    @GET("/consent/privacy-policy")
    fun getConsent(
        @QueryMap queryParams: HashMap<String, Any>
    ): Call<Consent>

    @GET("/app/getAds")
    fun getServerAdsUsingAppKey(
        @Query("appKey") appKey: String
    ): Call<AdDataResponse>

    /**
     * Without a leading slash, this path is appended to the base URL's path instead of replacing
     * it.
     */
    @POST("consent/policy-button")
    fun postSelection(
        @Body body: HashMap<String, Any>
    ): Call<ConsentResponse>
}
