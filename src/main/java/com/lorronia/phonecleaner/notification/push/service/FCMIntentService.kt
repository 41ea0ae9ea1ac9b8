/*
 * Turns incoming Firebase push messages into local notifications. onMessageReceived sets the
 * channel id and a per-second notification id, then sendOtherNotification reads the title and body
 * and shows them unless the REMOVE_ADS_KEY preference is true. Tapping the notification uses an
 * Intent for SplashActivity, or an empty Intent when splash is disabled.
 */
package com.lorronia.phonecleaner.notification.push.service

import android.content.Intent

import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorronia.phonecleaner.activities.SplashActivity
import com.lorronia.phonecleaner.application.BaseApplication

import app.util.showNotification

import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {
    private var NOTIFICATION_ID = 0
    private var channelId: String? = null

    private fun sendOtherNotification(message: RemoteMessage) {
        if (message.notification == null) return
        val title = message.notification!!.title
        val body = message.notification!!.body
        var splash = true
        try {
            // If this check throws, splash stays true and the notification uses the SplashActivity
            // intent.
            splash = BaseApplication.isSplashEnabled()
        } catch (e: ExceptionInInitializerError) {
            e.printStackTrace()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } catch (e: NoClassDefFoundError) {
            e.printStackTrace()
        }
        val intent =
            if (splash) Intent(applicationContext, SplashActivity::class.java) else Intent()
        if (!AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            val channelId = this.channelId
            // A message without a title or body is dropped silently.
            if (channelId != null && title != null && body != null) {
                showNotification(
                    channelId, NOTIFICATION_ID, title, body, intent
                )
            }
        }
    }


    override fun onMessageReceived(message: RemoteMessage) {
        channelId = packageName + "PUSH"
        try {
            // Current time in whole seconds, reduced modulo Int.MAX_VALUE; for example,
            // 5,000,000,500 ms gives id 5,000,000. Messages arriving within the same second get
            // the same id.
            NOTIFICATION_ID = (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // The fallback id lies in the range 10 to 9008.
            NOTIFICATION_ID = Random().nextInt(8999) + 10
        }
        sendOtherNotification(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
