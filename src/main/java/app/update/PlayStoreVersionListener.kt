package app.update

import android.content.pm.PackageInfo

/**
 * Hears the outcome of a store version lookup: the published version and release date, and
 * whether an update should be offered.
 */
interface PlayStoreVersionListener {
    fun onResult(packageInfo: PackageInfo, version: String?, release: String?, isUpdate: Boolean)
}
