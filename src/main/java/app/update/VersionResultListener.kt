/*
 * Declares the outcome callbacks that VersionCheckDispatcher implements and calls on itself. A
 * mismatch and a match carry the online version and release, and four status outcomes follow; each
 * is given the PlayStoreVersionListener to report to.
 */
package app.update

import android.content.pm.PackageInfo

interface VersionResultListener {
    fun onVersionMismatch(packageInfo: PackageInfo, packageVersion: String?, packageRelease: String?, callTheTask: PlayStoreVersionListener)
    fun onVersionMatch(packageInfo: PackageInfo, packageVersion: String?, packageRelease: String?, callTheTask: PlayStoreVersionListener)
    fun onNetworkError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
    fun onNoResult(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
    fun onUnpublished(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
    fun onStoreError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener)
}
