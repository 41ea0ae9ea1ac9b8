package com.lorronia.phonecleaner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.lorronia.phonecleaner.datalayers.retrofit.RetrofitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.time.Duration

/** What the tests share: the app's start-up as Android does it, and a way to let time and animations run. */
object TestSupport {
    /** Android creates the manifest's providers at start: androidx.startup's one initialises WorkManager. */
    fun startProviders() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper and draws the screen, frame by frame, for up to [millis] of real time (MotionLayout
     *  moves only when drawn, by the wall clock), or until [until] holds. */
    fun frames(activity: Activity, millis: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        while (System.currentTimeMillis() < end) {
            idle(16)
            if (until()) return true
            decor.draw(Canvas(bitmap))
            Thread.sleep(16)
        }
        return until()
    }

    fun visibleTexts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        if (!view.isShown) return out
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) visibleTexts(view.getChildAt(i), out)
        return out
    }

    /** A settings screen as the accessibility service sees it: a root holding one enabled, clickable button per
     *  text, in order (getChild(i)). */
    fun screen(vararg buttons: String): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().also { root ->
        for (text in buttons) shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply {
            this.text = text; isClickable = true; isEnabled = true
        })
    }

    /** Points the app at [server] (null: back to the code's own addresses). RetrofitProvider keeps the clients it
     *  made, with the address of that moment, in statics: they are dropped so that the next call uses this one. */
    fun useServer(server: StubServer?) {
        if (server != null) System.setProperty("phonecleaner.server", server.baseUrl())
        else System.clearProperty("phonecleaner.server")
        for (name in listOf("retrofit", "retrofitConsent", "adRetrofit"))
            RetrofitProvider::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
