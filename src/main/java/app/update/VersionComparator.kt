/*
 * Decides whether an online version is newer than the installed app. isUpdateAvailable returns
 * false when the two version strings are equal, and otherwise defers to isVersionNewer. That
 * method picks one of two tests. If the online version without dots parses as a positive number,
 * it compares dotted segments in isSegmentVersionNewer. Otherwise it compares the install time
 * with the online update time in isLongVersionNewer.
 */
package app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import app.util.formatDate
import app.util.parseDate
import java.util.LinkedList

object VersionComparator {

    /**
     * Fallback test used when the online version is not numeric. The stored install time, a
     * millisecond count as text, is formatted with formatDate and parsed back with parseDate, so
     * both times are read through parseDate before they are compared. A non-numeric install time
     * yields an empty date and the result false.
     */
    private fun isLongVersionNewer(sStoredInstallTime: String?, sOnlineUpdateTime: String?): Boolean {
        var result = false
        val installedDate: String = try {
            formatDate(sStoredInstallTime?.toLong())
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            ""
        }
        if (!TextUtils.isEmpty(installedDate)) {
            var updatedDate: Long = 0
            var onlineUpdateTimeMilis: Long = 0
            try {
                updatedDate = parseDate(installedDate)
                onlineUpdateTimeMilis = parseDate(sOnlineUpdateTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (onlineUpdateTimeMilis > updatedDate) {
                result = true
            }
        }
        return result
    }

    /**
     * Returns true when the online segments form a higher version. An online major number larger
     * than the installed one answers at once. After that, both lists are padded and compared by
     * growing prefixes.
     */
    private fun isSegmentVersionNewer(installedVersions: MutableList<String>, onlineVersions: MutableList<String>): Boolean
    {
        try { if (Integer.parseInt(onlineVersions[0]) > Integer.parseInt(installedVersions[0])) return true } catch (e: NumberFormatException) { e.printStackTrace() }
        // Pads the shorter list to line up with the longer one. Since diff is always 0 when j ==
        // lengthFirst, exactly one "0" is put in front. For example, online "9" against installed
        // "10" becomes "09", and a missing segment becomes "0". The inputs are mutated in place.
        if (installedVersions.size > onlineVersions.size) {
            try {
                for (i in 0 until installedVersions.size - 1) {
                    var emptyContents: StringBuilder
                    // lengthFirst is 0 when the online list has no segment at i. That later
                    // selects the add branch instead of overwriting.
                    val lengthFirst = if (i <= onlineVersions.size - 1) onlineVersions[i].length else 0
                    val lengthSecond = installedVersions[i].length

                    if(lengthSecond > lengthFirst) {
                        for (j in 0 until lengthSecond) {
                            if (j == lengthFirst) {
                                var diff: Int = lengthFirst-j
                                if(diff < 0)  diff = 0
                                emptyContents = if (i <= onlineVersions.size - 1) StringBuilder(onlineVersions[i]) else StringBuilder()                    //get the padding: 0 + 9 = 09
                                for ((k, _) in (0..diff).withIndex()) {
                                    emptyContents.insert(0, "0")
                                }
                                if(lengthFirst == 0) {
                                    onlineVersions.add(emptyContents.toString())                                    //doesn't exist so add it as a whole new obj
                                }
                                else {
                                    onlineVersions[i] = emptyContents.toString()                                    //exist so just overwrite index
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        } else if (installedVersions.size < onlineVersions.size) {
            try {
                for (i in onlineVersions.indices) {
                    var emptyContents: StringBuilder
                    // Mirrors the branch above with the roles swapped, so here the installed list
                    // is padded. For example, installed 1.2 against online 1.2.5 adds a 0 segment,
                    // giving installed 1.2.0.
                    val lengthFirst = if (i <= installedVersions.size - 1) installedVersions[i].length else 0
                    val lengthSecond = onlineVersions[i].length

                    if(lengthFirst < lengthSecond) {
                        for (j in 0 until lengthSecond) {
                            if (j == lengthFirst) {
                                var diff: Int = lengthFirst-j
                                if(diff < 0)  diff = 0
                                emptyContents = if (i <= installedVersions.size - 1) StringBuilder(installedVersions[i]) else StringBuilder()                    //get the padding: 0 + 9 = 09
                                for ((k, _) in (0..diff).withIndex()) {
                                    emptyContents.insert(0, "0")
                                }
                                if(lengthFirst == 0) {
                                    installedVersions.add(emptyContents.toString())                                    //doesn't exist so add it as a whole new obj
                                }
                                else {
                                    installedVersions[i] = emptyContents.toString()                                    //exist so just overwrite index
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }

        // Each step appends the next segment to a running number, so equal prefixes roll forward
        // and the first differing prefix decides. Installed 1.9 against online 1.10 compares 1
        // with 1, then 19 with 110, and returns true. Installed 2.0 against online 1.5 returns
        // false at the first step. Prefixes that stay equal to the end give false.
        var installedVersionSize = 0 ; var installedNumericVersions = 0
        var onlineNumericVersions = 0
        try {
            installedVersionSize = installedVersions.size
            installedNumericVersions = 0
            onlineNumericVersions = 0
            for ((j, _) in (0 until installedVersionSize).withIndex()) {
                try {
                    if (j == 0) {
                        // An installed segment that is not a number leaves the installed value
                        // unchanged. A failing online segment is swallowed by the surrounding
                        // catch and leaves the online value as it was.
                        try { installedNumericVersions = Integer.parseInt(installedVersions[j]) } catch (e: Exception) { }
                        onlineNumericVersions = Integer.parseInt(onlineVersions[j])
                    }
                    else {
                        // get the concatenation: 10 + 0 = 100
                        try { installedNumericVersions = Integer.valueOf(installedNumericVersions.toString() + installedVersions[j]) } catch (e: Exception) { }
                        onlineNumericVersions = Integer.valueOf(onlineNumericVersions.toString() + onlineVersions[j])
                    }
                } catch (e: Exception) { }
                if (installedNumericVersions < onlineNumericVersions) {
                    return true
                }
                if (installedNumericVersions > onlineNumericVersions) return false
            }
        } catch (e: Exception) { e.printStackTrace() }
        return false
    }

    /**
     * Picks the test from the online version alone. With dots removed, 1.10 becomes 110, which is
     * positive, so segments are compared. Text such as abc fails to parse, becomes 0 and sends the
     * check to the install and update time test.
     */
    private fun isVersionNewer(
        installedVersion: String?,
        onlineVersion: String?,
        sInstallDate: String?,
        sOnlineUpdateTime: String?
    ): Boolean {
        var isNewer = false
        var onlineVersionLong: Long? = null
        try {
            onlineVersionLong = onlineVersion?.replace(".", "")?.toLong()
        } catch (e: NumberFormatException) { onlineVersionLong = 0L }

        if(onlineVersionLong!! > 0) {
            val installedVersions = installedVersion?.split("\\.".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            val onlineVersions = onlineVersion?.split("\\.".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()

            var installedSegments = installedVersions?.let { LinkedList(it.toList()) }
            var onlineSegments = onlineVersions?.let { LinkedList(it.toList()) }

            isNewer = isSegmentVersionNewer(installedSegments!!, onlineSegments!!)
        }
        else {
            isNewer = isLongVersionNewer(sInstallDate, sOnlineUpdateTime)
        }
        return isNewer
    }

    /**
     * The installed version comes from versionName, and the install time from lastUpdateTime
     * written as a decimal string. Identical version strings return false without either being
     * parsed.
     */
    fun isUpdateAvailable(mActivity: Context, packageInfo: PackageInfo, sOnlineVersion: String?, sOnlineUpdateTime: String?): Boolean {
        var isAvailable = false
        val sInstalledVersion: String = packageInfo.versionName
        val sInstallDate = packageInfo.lastUpdateTime.toString()

        if (sInstalledVersion != sOnlineVersion) {
            isAvailable = isVersionNewer(sInstalledVersion, sOnlineVersion, sInstallDate, sOnlineUpdateTime)
        }
        return isAvailable
    }


}
