package com.lorronia.phonecleaner

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.Canvas
import com.lorronia.phonecleaner.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File

/** Starts the app as Android does (the manifest's launcher activity), prints the screen it lands on and saves it
 *  as target/home.png. The README's start command runs this test alone, in Robolectric's native graphics mode
 *  (-Drobolectric.graphicsMode=NATIVE) so that the screenshot has real pixels. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherReachesHome() {
        val server = StubServer(0).apply { start() }
        TestSupport.useServer(server)
        try {
            val app = RuntimeEnvironment.getApplication()
            TestSupport.startProviders()
            // Robolectric's device reports no memory: it gets this machine's figures
            val mem = File("/proc/meminfo").readLines().associate { it.substringBefore(':') to it.split(Regex("\\s+"))[1].toLong() * 1024 }
            shadowOf(app.getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = mem["MemTotal"]!!; availMem = mem["MemAvailable"]!! })
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
            TestSupport.idle(2000)
            val next = shadowOf(splash).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)

            val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            TestSupport.idle(1000)
            val texts = TestSupport.visibleTexts(home.window.decorView)
            println("Home screen: " + texts.joinToString(" | "))
            assertTrue(texts.any { it.contains("/") })

            val decor = home.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
            TestSupport.useServer(null)
        }
    }
}
