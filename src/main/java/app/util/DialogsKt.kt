/*
 * Builds and shows the app's modal dialogs: file search, ad-free purchase pending, update prompts,
 * no connection, quit and delete confirmations, and user consent. Most builders inflate a layout
 * into a Dialog and wire its buttons. They then give the window a transparent background and a
 * width of nine tenths of CleanerState.screenWidth before calling show. Only the search and quit
 * dialogs are stored in the file-level currentDialog, where dismissCurrentDialog, dismissIfShowing
 * and getCurrentDialog can reach them later. Every other dialog stays local and is closed by its
 * own buttons or by the system.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.common.module.model.Consent
import com.lorronia.phonecleaner.R
import app.contract.ConsentManager
import app.contract.RefreshListener
import app.contract.ResultCallback

/**
 * Top-level state shared by every caller in the process. It holds only the dialog most recently
 * built by showSearchFilesDialog or showQuitPermissionDialog. A new call replaces the reference
 * without dismissing the earlier dialog, so the helpers below can only reach the latest one.
 */
private var currentDialog: Dialog? = null

/**
 * The dialog is not cancelable, so back presses and outside taps leave it open. It closes only
 * through the currentDialog helpers, since the reference is kept there.
 */
fun Context.showSearchFilesDialog() {
    currentDialog = Dialog(this).apply {
        setContentView(R.layout.item_search_files_dialog)
        setCancelable(false)
    }
    // The params start as a copy of the window's current attributes, so only the background, width
    // and height are changed.
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    currentDialog!!.window?.apply {
        params.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // This overwrites the MATCH_PARENT width set two lines above. The width uses integer
        // division, so a 1080-pixel screen gives 1080 - 108 = 972 pixels.
        params.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
        // The new size takes effect only when the copied params are assigned back to the window.
        // The same block is repeated in each builder below.
        attributes = params
    }
    currentDialog?.show()
}

/**
 * The dialog is not cancelable, so tapping tvBuy is the only way to close it.
 */
fun showBuyAdFreePendingDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        params.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
        attributes = params
    }
    dialog.setCancelable(false)

    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)

    tvBuy.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * Update now opens the store through openPlayStore and then cancels the dialog. Outside taps are
 * ignored, but the back key can still cancel it, because cancelable keeps its default.
 */
fun Context.showUpdateCheckDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        params.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
        attributes = params
    }
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)

    tvUpdateNow.setOnClickListener {
        openPlayStore()
        dialog.cancel()
    }
    tvLater.setOnClickListener { dialog.cancel() }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * The caller supplies the update-now listener, and it is attached as given. This method never
 * closes the dialog on that tap, so the listener must dismiss it if needed.
 */
fun Context.showAppUpdateDialog(
    newAppVersion: String,
    updateNowClickListener: View.OnClickListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_available)
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        params.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
        attributes = params
    }
    val tvAppVersion = dialog.findViewById<TextView>(R.id.tvAppVersion)
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    // newAppVersion is appended directly to the new_version string, and no separator is added
    // here.
    tvAppVersion.text = resources.getString(R.string.new_version) + newAppVersion
    tvUpdateNow.setOnClickListener(updateNowClickListener)
    tvLater.setOnClickListener { dialog.cancel() }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Only the close icon is wired. The dialog keeps the default cancelable behaviour, so back presses
 * and outside taps also close it.
 */
fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        params.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
        attributes = params
    }
    val ivClose: AppCompatImageView = dialog.findViewById(R.id.ivClose)
    ivClose.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * The dialog is stored in currentDialog, so the view lookups go through safe calls on that shared
 * reference.
 */
fun Context.showQuitPermissionDialog(
    title: String,
    subtitle: String,
    yesListener: View.OnClickListener,
) {
    currentDialog = Dialog(this).apply {
        setContentView(R.layout.item_quit_permission_dialog)
    }
    val tvTitle = currentDialog?.findViewById<AppCompatTextView>(R.id.tvTitle)
    val tvSubTitle = currentDialog?.findViewById<AppCompatTextView>(R.id.tvSubTitle)
    tvTitle?.text = title
    tvSubTitle?.text = subtitle

    val tvNo = currentDialog?.findViewById<AppCompatTextView>(R.id.tvNo)
    val tvDiscard = currentDialog?.findViewById<AppCompatTextView>(R.id.tvDiscard)

    tvNo?.setOnClickListener { currentDialog?.dismiss() }
    // Discard only forwards the click to yesListener. The dialog stays open unless that listener
    // closes it, for example through dismissCurrentDialog.
    tvDiscard?.setOnClickListener { yesListener.onClick(it) }

    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    currentDialog?.window?.apply {
        params.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
        attributes = params
    }
    currentDialog?.show()
}

/**
 * Dismisses whatever dialog currentDialog holds. It does nothing when no dialog has been stored.
 */
fun Context.dismissCurrentDialog() {
    currentDialog?.dismiss()
}

/**
 * Unlike dismissCurrentDialog, it checks isShowing first. A dialog that is already closed, or a
 * null reference, is left alone.
 */
fun dismissIfShowing() {
    if (currentDialog?.isShowing == true) {
        currentDialog?.dismiss()
    }
}

/**
 * Returns the shared reference, which can be null or a dialog that has already been dismissed.
 */
fun getCurrentDialog(): Dialog? {
    return currentDialog
}

fun Context.showUserConsentDialog(
    cancelable: Boolean,
    callback: ResultCallback?,
    consent: Consent,
    consentClick: ConsentManager,
) {

    // The TransparentBackground style and the hidden title take the place of the width setup the
    // other builders use.
    val euConsentDialog = Dialog(this, R.style.TransparentBackground)
    euConsentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    euConsentDialog.setContentView(R.layout.dialog_user_consent)
    euConsentDialog.setCancelable(cancelable)

    val tvTitle = euConsentDialog.findViewById<TextView>(R.id.tvTitle)
    val tvCare = euConsentDialog.findViewById<TextView>(R.id.tvCare)
    val tvNonPersonalize = euConsentDialog.findViewById<TextView>(R.id.tvNonPersonalize)
    val tvAskToContinue = euConsentDialog.findViewById<TextView>(R.id.tvAskToContinue)
    val tvDesc = euConsentDialog.findViewById<TextView>(R.id.tvDesc)
    val tvLearnMore = euConsentDialog.findViewById<TextView>(R.id.tvLearnMore)
    val tvPrivacyTitle = euConsentDialog.findViewById<TextView>(R.id.tvPrivacyTitle)
    val tvContinue = euConsentDialog.findViewById<TextView>(R.id.tvContinue)
    val tvInApp = euConsentDialog.findViewById<TextView>(R.id.tvInApp)

    val cvNonPersonalize = euConsentDialog.findViewById<CardView>(R.id.cvNonPersonalize)
    val cvInApp = euConsentDialog.findViewById<CardView>(R.id.cvInApp)

    // Texts and card visibility change only when both data and account are present. Otherwise the
    // layout's own texts stay and both optional cards remain visible.
    if (consent.data != null && consent.data!!.account != null) {
        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val sIsInAppClick: String? = consent.data?.account?.button3
        // A null or empty button3 hides the in-app card, and a null or empty button2 hides the
        // non-personalize card.
        if (TextUtils.isEmpty(sIsInAppClick)) cvInApp.visibility =
            View.GONE
        val sIsNonPersonalizeClick: String? =
            consent.data?.account?.button2
        if (TextUtils.isEmpty(sIsNonPersonalizeClick)) cvNonPersonalize.visibility =
            View.GONE
        if (!TextUtils.isEmpty(consent.data?.account?.button3)) {
            tvInApp.text = consent.data?.account?.button3
        }
        tvTitle.text = consent.data?.account?.title
        tvCare.text = consent.data?.account?.careData
        tvAskToContinue.text = consent.data?.account?.askContinueData
        tvDesc.text = consent.data?.account?.description
        if (!TextUtils.isEmpty(consent.data?.account?.button2)) {
            tvNonPersonalize.text = consent.data?.account?.button2
        }
        val learnMore: String? = consent.data?.account?.learnMore
        if (!TextUtils.isEmpty(learnMore)) {
            // Privacy title and learn-more text are separated by '#'
            val parts = learnMore!!.split("#".toRegex()).toTypedArray()
            tvPrivacyTitle.text = parts[0]
            tvLearnMore.text = parts[1]
        }
        tvContinue.text = consent.data?.account?.button1
    }

    tvInApp?.setOnClickListener {
        euConsentDialog.cancel()
        consentClick.clearConsent()
    }

    tvLearnMore?.setOnClickListener {
        // Learn more saves the consent but leaves the dialog open.
        consentClick.saveConsent(consent)
    }

    // Each cancel from the buttons below also counts as a dismissal, so loadConsent runs after
    // every close, whichever way it happens.
    euConsentDialog.setOnDismissListener { consentClick.loadConsent() }

    tvContinue?.setOnClickListener {
        euConsentDialog.cancel()
        // callback must be non-null when Continue is tapped, because the !! throws otherwise. The
        // dialog is cancelled before the consent form is requested.
        consentClick.showConsentForm(callback!!)
    }

    tvNonPersonalize?.setOnClickListener {
        // The non-personalize path is the reverse of Continue. requestConsent runs first and the
        // cancel comes after, so loadConsent from the dismiss listener follows it. callback must
        // again be non-null.
        consentClick.requestConsent(callback!!)
        euConsentDialog.cancel()
    }
    // The receiver must be an Activity, or the cast throws. The dialog is not shown while that
    // activity is finishing.
    if (!(this as Activity).isFinishing) euConsentDialog.show()
}

/**
 * Confirms a deletion. Cancel only closes the dialog, while Delete closes it and then calls
 * refresh on dialogClick.
 */
fun Context.showDeletePermissionDialog(dialogClick: RefreshListener) {
    val dialog = Dialog(this).apply {
        setContentView(R.layout.item_delete_permission_dialog)
    }
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
    val window = dialog.window

    val tvDeleteCancel = dialog.findViewById<AppCompatTextView>(R.id.tvDeleteCancel)
    val tvDeleteFile = dialog.findViewById<AppCompatTextView>(R.id.tvDeleteFile)

    tvDeleteCancel.setOnClickListener { dialog.dismiss() }
    tvDeleteFile.setOnClickListener {
        dialog.dismiss()
        dialogClick.refresh()
    }

    // The window is sized after the buttons are wired. That order works because the size only has
    // to be set before show.
    window?.apply {
        params.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = CleanerState.screenWidth - CleanerState.screenWidth / 10
        attributes = params
    }

    dialog.show()
}
