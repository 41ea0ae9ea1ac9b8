/*
 * Turns store lookup outcomes into a single PlayStoreVersionListener.onResult call. Each check
 * method forwards to the matching on method of this same object through resultListener. Most on
 * methods then report to the callback. Version checks pass the online version and release through,
 * with a flag from VersionComparator.isUpdateAvailable. Failure states pass an empty version, a
 * status word in the release slot, and false.
 */
package app.update

import android.content.Context
import android.content.pm.PackageInfo

class VersionCheckDispatcher(private val context: Context) : VersionCheck, VersionResultListener {

    /**
     * Both fields refer to this object. VersionCheckTask therefore receives this dispatcher as its
     * VersionCheck.
     */
    private val checker: VersionCheck = this
    private val resultListener: VersionResultListener = this

    override fun onUnpublished(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        callTheTask.onResult(packageInfo, "", "Unpublished", false)
    }

    override fun onStoreError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        callTheTask.onResult(packageInfo, "", "StoreError", false)
    }

    override fun onVersionMatch(packageInfo: PackageInfo, sVersion: String?, sRelease: String?, callTheTask: PlayStoreVersionListener) {
        callTheTask.onResult(packageInfo, sVersion, sRelease, true)
    }

    override fun onNoResult(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
    }

    override fun checkNetworkError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        resultListener.onNetworkError(packageInfo, callTheTask)
    }

    override fun checkNoResult(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        resultListener.onNoResult(packageInfo, callTheTask)
    }

    override fun checkUnpublished(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        resultListener.onUnpublished(packageInfo, callTheTask)
    }

    override fun checkStoreError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        resultListener.onStoreError(packageInfo, callTheTask)
    }

    override fun onNetworkError(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        callTheTask.onResult(packageInfo, "", "NetworkError", false)
    }

    override fun onVersionMismatch(packageInfo: PackageInfo, sVersion: String? , sRelease: String?, callTheTask: PlayStoreVersionListener) {
        callTheTask.onResult(packageInfo, sVersion, sRelease, false)
    }

    /**
     * The flag true reaches the callback only through onVersionMatch, which is chosen when
     * isUpdateAvailable finds the online version newer. For example, installed 1.9 against online
     * 1.10 gives true. sRelease goes to the comparator as the online update time that the date
     * fallback uses.
     */
    override fun checkVersion(packageInfo: PackageInfo, sVersion: String?, sRelease: String?, callTheTask: PlayStoreVersionListener) {
        if (VersionComparator.isUpdateAvailable(context, packageInfo, sVersion, sRelease)) {
            resultListener.onVersionMatch(packageInfo, sVersion, sRelease, callTheTask)
        } else {
            resultListener.onVersionMismatch(packageInfo, sVersion, sRelease, callTheTask)
        }
    }

    /**
     * Hands this dispatcher, the package and the callback to VersionCheckTask and starts it with
     * execute(). Nothing is returned; results go through the callback.
     */
    fun checkInBackground(packageInfo: PackageInfo, callTheTask: PlayStoreVersionListener) {
        VersionCheckTask(checker, packageInfo, callTheTask).execute()
    }
}
