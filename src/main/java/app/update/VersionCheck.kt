/*
 * Declares the entry points for a store lookup result: one compares the online version and release
 * with the installed package, and four pass on status outcomes, all through a
 * PlayStoreVersionListener.
 */
package app.update

import android.content.pm.PackageInfo

interface VersionCheck {
    fun checkVersion(packageInfo: PackageInfo, packageVersion: String?, packageRelease: String?, callTheTask: PlayStoreVersionListener)
    fun checkNetworkError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
    fun checkNoResult(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
    fun checkUnpublished(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
    fun checkStoreError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
}
