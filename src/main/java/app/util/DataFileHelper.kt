/*
 * Keeps one string in a file inside the app's private data directory, named by
 * CleanerState.adDataFileKey. Each method rebuilds the same path, so writes, reads and deletes all
 * act on that one file.
 */
package app.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException

object DataFileHelper {
    fun deleteDataFile(context: Context) {
        val file = File(context.applicationInfo.dataDir + "/" + CleanerState.adDataFileKey)
        if (file.exists()) file.delete()
    }

    fun readDataFile(context: Context): String {
        var mJsonResponse = ""
        // A missing file throws FileNotFoundException, which is an IOException, so in that case
        // the caller gets the empty string set above rather than an exception.
        try {
            val file = File(context.applicationInfo.dataDir + "/" + CleanerState.adDataFileKey)
            val fis = FileInputStream(file)
            val size = fis.available()
            val buffer = ByteArray(size)
            fis.read(buffer)
            fis.close()
            mJsonResponse = String(buffer)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return mJsonResponse
    }

    fun writeDataFile(context: Context, mJsonResponse: String) {
        try {
            // FileWriter opened without the append flag truncates the file, so each write replaces
            // the earlier contents.
            val fileWriter = FileWriter(context.applicationInfo.dataDir + "/" + CleanerState.adDataFileKey)
            fileWriter.write(mJsonResponse)
            fileWriter.flush()
            fileWriter.close()
        }
        catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

}
