package com.lorronia.phonecleaner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
}
