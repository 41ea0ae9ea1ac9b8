package app.logging

import android.util.Log

/**
 * The app's debug/analytics log: messages and named events go to logcat.
 */
object AnalyticsLogger {

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logEvent(name: String, value: String) {
        Log.d(name, value)
    }
}
