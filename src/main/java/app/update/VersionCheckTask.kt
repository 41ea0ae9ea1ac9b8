package app.update

import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import app.util.formatDate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the store listing of the package on a worker thread, then reports exactly one outcome to
 * checker on the main thread. When the system property phonecleaner.server is set, the listing is
 * read from that server instead of the Play Store.
 */
class VersionCheckTask(
    private val checker: VersionCheck,
    private val packageInfo: PackageInfo,
    private val callTheTask: PlayStoreVersionListener
) {

    fun execute() {
        Thread {
            val outcome = lookUp()
            Handler(Looper.getMainLooper()).post { outcome() }
        }.start()
    }

    private fun lookUp(): () -> Unit {
        val server = System.getProperty("phonecleaner.server")
        val url = if (server != null) "${server}store/apps/details?id=${packageInfo.packageName}"
        else "https://play.google.com/store/apps/details?id=${packageInfo.packageName}&hl=en"
        val page: String
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> page = connection.inputStream.bufferedReader().use { it.readText() }
                HttpURLConnection.HTTP_NOT_FOUND -> return { checker.checkUnpublished(packageInfo, callTheTask) }
                else -> return { checker.checkStoreError(packageInfo, callTheTask) }
            }
        } catch (e: IOException) {
            return { checker.checkNetworkError(packageInfo, callTheTask) }
        }
        val version = findItemProp(page, "softwareVersion")
            ?: return { checker.checkNoResult(packageInfo, callTheTask) }
        // The English listing date ("16 December 2026") is handed on in the default locale, as
        // parseDate reads it.
        val published = findItemProp(page, "datePublished")
        val release = try {
            formatDate(SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(published!!)!!.time)
        } catch (e: Exception) {
            published
        }
        return { checker.checkVersion(packageInfo, version, release, callTheTask) }
    }

    private fun findItemProp(page: String, name: String): String? =
        Regex("itemprop=\"$name\"[^>]*>\\s*([^<]*?)\\s*<").find(page)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
}
