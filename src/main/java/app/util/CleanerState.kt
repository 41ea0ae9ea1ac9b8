/*
 * Keeps scan and cleaning state for the whole process in one Kotlin object, so every caller reads
 * and writes the same counters, result lists, intent keys and request codes. The object is created
 * on first access, and its lists start empty. Nothing here is synchronized except isRunning, so
 * the other fields carry no cross-thread visibility guarantee.
 */
package app.util

import android.os.Environment
import com.common.module.model.Consent
import com.lorronia.phonecleaner.datalayers.models.AppModel
import com.lorronia.phonecleaner.datalayers.models.FilesModel
import com.lorronia.phonecleaner.datalayers.models.JunkModel
import java.io.File

object CleanerState {

    var scanProgress: Int = 0
    /**
     * Volatile makes a write to this flag visible at once to other threads.
     */
    @Volatile
    var isRunning = false

    var deletedFileCount: Int = 0

    var cleanedBytes: Long = 0L
    var scannedBytes: Long = 0L

    var selectedCount: Int = 0
    var selectedIndex: Int = 0
    var screenWidth: Int = 0
    var screenHeight: Int = 0

    fun resetProgress(progress: Int) {
    }

    var consent: Consent? = null

    val buttonKey = "button"

    val packageNameKey = "packageName"

    val accountNameKey = "accountName"

    var junkCount: Int = 0

    /**
     * Five labels in ascending size order, so valid indexes run from 0 to 4.
     */
    val sizeFilters = arrayOf("100 MB+", "200 MB+", "300 MB+", "500 MB+", "700 MB+")


    var adDataFileKey = "adDataFile"

    var launchedFromNotifKey = "launchedFromNotif"
    /**
     * Built once, when the object is first touched, from the external storage path at that moment.
     */
    private var rootDir: String = Environment.getExternalStorageDirectory().toString() + File.separator + "Photo Blender"


    /**
     * These ArrayLists are shared by every caller and are not thread-safe, so concurrent fills
     * need outside coordination.
     */
    var duplicateJunk: ArrayList<JunkModel> = ArrayList<JunkModel>()

    var cacheJunk: ArrayList<JunkModel> = ArrayList<JunkModel>()
    var residualJunk: ArrayList<JunkModel> = ArrayList<JunkModel>()
    var apkJunk: ArrayList<JunkModel> = ArrayList<JunkModel>()
    var junkFiles: ArrayList<JunkModel> = ArrayList<JunkModel>()

    var installedApps: ArrayList<AppModel> = ArrayList<AppModel>()

    var largeFiles: ArrayList<FilesModel> = ArrayList<FilesModel>()

    /**
     * The hour the notification window opens, and again 12 hours later. The request codes below
     * must stay distinct from each other wherever their results share one handler.
     */
    val windowStartHour = 9

    /**
     * The codes sit in 1001–1010 and 2001–2002, so a new code needs a value none of these use.
     */
    val permissionRequestCode = 2001

    val storagePermissionCode = 1001

    val cleanRequestCode = 1002

    val scanRequestCode = 1003

    val deleteRequestCode = 1004

    val rescanRequestCode = 1005

    val settingsRequestCode = 1006

    val notifRequestCode = 1007

    val sizeRequestCode = 2002

    val shareRequestCode = 1009

    val bigFilesAccessRequestCode = 1010

    val permissions = listOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    var sizeSortKey = "size"
    var senderKey = "sender"
    /**
     * Names follow the same order as typeImages through typeDocuments, so index i pairs with id i
     * + 1, as "Audio" at 2 with typeAudio = 3.
     */
    var categories = listOf("Images", "Video", "Audio", "Documents")
    val deleteCountKey = "delete_count"
    var typeImages = 1
    var typeVideo = 2
    var typeAudio = 3
    var typeDocuments = 4
    var typeApps = 5
    var typeJunk = 6
    var typeFiles = 7
    var threatCountKey = "threat_count"

    val excludedEntries = listOf(
        "aru", "ozd", "tsa", "bkd", "rhk", "lik", "cih",
        "mjz", "dyz", "dxz", "blf", "zvz", "vzy",
        "dom", "dlb", "mjg", "dyv", "upa",
        "txs", "xir", "bxz", "fnr", "xdu", "cxq",
        "vexe", "blf", "tko", "rna", "buk", "qit",
        "xdu", "ska", "tti", "smtmp", "ceo", "nls",
        "ctbl", "iws", "vzr", "hsq", "ikl",
        "aepl", "hts", "delf"
    )
}
