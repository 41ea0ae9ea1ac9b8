/*
 * Checks and requests Android permissions: runtime permissions through ContextCompat and
 * ActivityCompat, usage-stats access through AppOpsManager, and write-settings access through
 * Settings.System. The methods that open settings screens set BaseActivity.isExternalScreenOpen
 * before launching and cast the context to BaseActivity, so they need a BaseActivity or they throw
 * ClassCastException. One shared field holds the custom explanation dialog. showPermissionDialog
 * creates it, its click handlers and dismissRequestDialog close it, and
 * requestPermissionWithDialog chains these. On Allow, that flow either shows the system prompt or
 * opens the app's settings.
 */
package app.util

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.activities.BaseActivity
import app.logging.AnalyticsLogger

object PermissionHelper {
    /**
     * Only one dialog is tracked at a time. showPermissionDialog replaces this reference without
     * closing an earlier dialog, so callers dismiss first, as requestPermissionWithDialog does.
     */
    private var requestPermissionDialog: Dialog? = null

    /**
     * Scans in array order and returns the first permission not granted. It returns an empty
     * string when every permission is granted or the array is empty.
     */
    private fun findFirstDeniedPermission(context: Context, requestedPermissions: Array<String>): String {
        for (permission in requestedPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return permission
            }
        }
        return ""
    }

    /**
     * Only the first denied permission is consulted. For example, with ["CAMERA", "READ_CONTACTS"]
     * and CAMERA granted, the answer is the rationale flag for READ_CONTACTS. The result is false
     * below API M or when nothing is denied.
     */
    fun shouldShowPermissionRationale(activity: Activity, permissions: Array<String>): Boolean {
        var flag = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deniedPermission = findFirstDeniedPermission(activity, permissions)
            if (!TextUtils.isEmpty(deniedPermission)) {
                flag = activity.shouldShowRequestPermissionRationale(deniedPermission)
            }
        }
        return flag
    }


    /**
     * An empty array yields true because the loop never runs.
     */
    fun hasAllPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)!= PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun hasUsageStatsPermission(context: Context): Boolean {
        val appOps = context
            .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            "android:get_usage_stats",
            android.os.Process.myUid(), context.packageName
        )
        val granted: Boolean
        // MODE_DEFAULT means the app-op defers to the ordinary permission, so the manifest
        // PACKAGE_USAGE_STATS grant decides. Any other mode counts only when it is MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        } else {
            granted = mode == AppOpsManager.MODE_ALLOWED
        }
        return granted
    }


    /**
     * The analytics event is logged and the reference cleared even when no dialog was showing.
     * Exceptions from dismiss are printed and swallowed.
     */
    fun dismissRequestDialog() {
        try {
            if (requestPermissionDialog != null && requestPermissionDialog!!.isShowing) {
                requestPermissionDialog!!.dismiss()
            }
            AnalyticsLogger.log("hideDialogWhenDeniedPermission", "dismiss")
            requestPermissionDialog = null
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * Unlike hasUsageStatsPermission, this takes the uid from ApplicationInfo and treats
     * MODE_DEFAULT as not allowed. A NameNotFoundException for the package yields false.
     */
    fun isUsageStatsOpAllowed(context: Context): Boolean {
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName)
            return mode == AppOpsManager.MODE_ALLOWED
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun canWriteSettings(context: Context): Boolean {
        return Settings.System.canWrite(context)
    }

    /**
     * The result comes back to the activity's onActivityResult with the given requestCode.
     */
    fun openUsageAccessSettings(context: Context, requestCode: Int) {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        BaseActivity.isExternalScreenOpen = true
        (context as BaseActivity).startActivityForResult(intent, requestCode)
    }


    /**
     * Tries the package-specific screen first. If that launch throws, it falls back to the general
     * all-files screen, which carries no package data. The fallback launch is outside the try.
     */
    fun openAllFilesAccessSettings(context: Context, requestCode: Int) {
        var intent: Intent? = null
        BaseActivity.isExternalScreenOpen = true
        try {// All-files access screen for this app's package
            intent = Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
            intent!!.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse(String.format("package:%s", context.packageName))
            (context as BaseActivity).startActivityForResult(intent, requestCode)
            return
        } catch (e: Exception) {// Fall back to the general all-files access screen
            intent = Intent()
            intent.action = "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"
        }

        (context as BaseActivity).startActivityForResult(intent, requestCode)
    }

    /**
     * Always uses CleanerState.permissionRequestCode, so onActivityResult must match on that code.
     */
    fun openWriteSettings(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        BaseActivity.isExternalScreenOpen = true
        (context as BaseActivity).startActivityForResult(intent, CleanerState.permissionRequestCode)
    }


    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * With openSettings true, the buttons read cancel and go-to-settings, and the permission icon
     * and label are hidden.
     */
    fun showPermissionDialog(activity: Activity, requestMessage: String, purposeMessage: String, allowListener: View.OnClickListener, skipListener: View.OnClickListener,openSettings:Boolean = false) {
        requestPermissionDialog = Dialog(activity)
        requestPermissionDialog!!.setContentView(R.layout.dialog_external_permisions)
        val lp = WindowManager.LayoutParams()
        val window = requestPermissionDialog!!.window
        if (window != null) {
            lp.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // This overrides the MATCH_PARENT width set just above. For example, on a 1080 px
            // screen the width is 1080 - 108 = 972.
            lp.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
            window.attributes = lp
        }
        val cvMain = requestPermissionDialog!!.findViewById<View>(R.id.cvMain) as CardView
        val tvAllow = requestPermissionDialog!!.findViewById<View>(R.id.tvAllow) as AppCompatTextView
        val tvSkip = requestPermissionDialog!!.findViewById<View>(R.id.tvSkip) as AppCompatTextView
        val tvPermissionTitle = requestPermissionDialog!!.findViewById<View>(R.id.tvPermissionTitle) as AppCompatTextView
        val tvPermissionMessage = requestPermissionDialog!!.findViewById<View>(R.id.tvPermissionMessage) as AppCompatTextView
        if(openSettings){
            tvSkip.text = activity.getString(com.common.module.R.string.cancel)
            tvAllow.text = activity.getString(R.string.go_to_settings)
            requestPermissionDialog!!.findViewById<AppCompatImageView>(R.id.ivPermission).visibility = View.GONE
            requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermission).visibility = View.GONE
        }
        tvPermissionTitle.text = requestMessage
        tvPermissionMessage.text = purposeMessage
        // With cancel disabled, back presses and outside taps are ignored, so only the two buttons
        // close the dialog.
        requestPermissionDialog!!.setCancelable(false)
        tvAllow.setOnClickListener { onAllowClicked(allowListener, it) }
        tvSkip.setOnClickListener { onSkipClicked(activity, cvMain, skipListener, it) }
        requestPermissionDialog!!.show()
    }

    /**
     * The dialog closes before the listener runs, so the listener can show a new dialog or start
     * an activity without this one still on screen.
     */
    private fun onAllowClicked(allowListener: View.OnClickListener, view: View) {
        requestPermissionDialog!!.dismiss()
        allowListener.onClick(view)
    }

    private fun onSkipClicked(activity: Activity, cvMain: CardView, skipListener: View.OnClickListener, view: View) {
        cvMain.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out_transit))
        // Dismissal waits 206 ms so the fade-out can play. The skip listener runs at once. The
        // delayed call dismisses this dialog, not one shown since.
        val dialog = requestPermissionDialog
        Handler().postDelayed({ dismissDialogDelayed(dialog) }, 206)
        skipListener.onClick(view)
    }

    private fun dismissDialogDelayed(dialog: Dialog?) {
        dialog?.dismiss()
    }

    /**
     * Uses the default openSettings false, so the dialog shows the plain allow and skip texts.
     */
    fun requestPermissionWithDialog(requestCode: Int, requestMessage: String, purposeMessage: String, requestedPermissions: Array<String>, activity: Activity) {
        PermissionHelper.dismissRequestDialog()
        PermissionHelper.showPermissionDialog(activity, requestMessage, purposeMessage,
                View.OnClickListener {
                    onAllowRequestClicked(activity, requestedPermissions, requestCode, it)
                },
                View.OnClickListener {
                    onSkipRequestClicked(it)
                })
    }

    /**
     * The empty body means Skip has no effect beyond the fade-out and delayed dismissal done in
     * onSkipClicked.
     */
    private fun onSkipRequestClicked(view: View) {}

    /**
     * shouldShowPermissionRationale is false below API M, when everything is granted, or when the
     * system gives no rationale for the first denied permission. In each of those cases the app
     * settings screen opens with requestCode instead of the runtime prompt.
     */
    private fun onAllowRequestClicked(activity: Activity, requestedPermissions: Array<String>, requestCode: Int, view: View) {
        if (!PermissionHelper.shouldShowPermissionRationale(activity, requestedPermissions)) {
            activity.openAppSettings(requestCode)
        } else {
            PermissionHelper.requestPermissions(activity, requestedPermissions, requestCode)
        }
    }
}
