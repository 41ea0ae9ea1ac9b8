/*
 * Lazily builds Retrofit instances for the ads and consent services and hands out API proxies from
 * them. Each create*Service call goes through its getter, which builds its Retrofit on first use
 * and caches it in a companion field, so later calls reuse it. All three instances share one
 * OkHttpClient with 60-second connect and read timeouts and body-level logging, post callbacks to
 * the main looper and parse JSON with Gson. The general and ad instances are configured alike but
 * cached separately.
 */
package com.lorronia.phonecleaner.datalayers.retrofit

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider {

    companion object {
        /**
         * Logs full request and response bodies, but the empty logger lambda discards each line.
         */
        private val loggingInterceptor =
            HttpLoggingInterceptor { }.setLevel(HttpLoggingInterceptor.Level.BODY)

        private var retrofit: Retrofit? = null

        private var retrofitConsent: Retrofit? = null

        private var adRetrofit: Retrofit? = null
        private var okHttpClient: OkHttpClient? = null

        // The system property phonecleaner.server, when set, points every service at that server.
        private fun baseUrl(url: String): String = System.getProperty("phonecleaner.server") ?: url

        // Callbacks run on the main thread, as Retrofit does on a device (on a plain JVM it would use OkHttp's thread).
        private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

        /**
         * Builds the shared client on its first call; every Retrofit getter passes this same
         * instance.
         */
        private fun getHttpClient(): OkHttpClient? {
            if (okHttpClient == null) {
                okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build()
            }
            return okHttpClient
        }

        private fun retrofitForConsent(): Retrofit? {
            if (retrofitConsent == null) {
                retrofitConsent = Retrofit.Builder()
                    .baseUrl(baseUrl("http://consent.example:8081/"))
                    .client(getHttpClient()).callbackExecutor(mainThread)
                    .addConverterFactory(GsonConverterFactory.create()).build()
            }
            return retrofitConsent
        }

        fun getRetrofit(): Retrofit? {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl("http://ads.example/"))
                    .client(getHttpClient()).callbackExecutor(mainThread)
                    .addConverterFactory(GsonConverterFactory.create()).build()
            }
            return retrofit
        }

        private fun getAdRetrofit(): Retrofit? {
            if (adRetrofit == null) {
                adRetrofit = Retrofit.Builder()
                    .baseUrl(baseUrl("http://ads.example/"))
                    .client(getHttpClient()).callbackExecutor(mainThread)
                    .addConverterFactory(GsonConverterFactory.create()).build()
            }
            return adRetrofit
        }

        /**
         * Callers pass an interface such as ApiInterface, and Retrofit returns a proxy that turns
         * each annotated method into an HTTP call.
         */
        fun <S> createService(serviceClass: Class<S>): S {
            return getRetrofit()?.create(serviceClass)!!
        }

        fun <S> createAdService(serviceClass: Class<S>): S {
            return getAdRetrofit()?.create(serviceClass)!!
        }

        /**
         * Works like createService, but the proxy is bound to the consent server's base URL.
         */
        fun <S> createConsentService(serviceClass: Class<S>): S {
            return retrofitForConsent()?.create(serviceClass)!!
        }
    }
}
