/*
 * Top-level helpers and Context extensions for the cleaner app: notifications, dialogs, store and
 * settings intents, file hashing and sizing, and connectivity and accessibility checks. Several
 * share state through CleanerState. saveScreenSize stores the screen dimensions that
 * showBuyAdFreeDialog later reads for its width, resetCounters zeroes the scan totals, and
 * deleteSelectedFile raises the deleted count. Size helpers use binary units of 1024. The two MD5
 * helpers fail differently: computeFileMd5 returns null or throws, while computeFileHash returns
 * an empty string.
 */
package app.util

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.logging.AnalyticsLogger
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessaging
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.activities.BaseActivity
import com.lorronia.phonecleaner.activities.SplashActivity
import com.lorronia.phonecleaner.datalayers.models.FilesModel
import com.lorronia.phonecleaner.services.PhoneCleanerAccessibilityService

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

fun Context.showNotification(channelId: String, notificationId: Int, title: String,
					 message: String, intent: Intent) {
	val notificationManager: NotificationManager
	notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	// Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent only once, so a second
	// tap on the same notification does nothing.
	val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
	val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
	val color = ContextCompat.getColor(this, R.color.colorPrimary)
	// Channels exist only from Android O, so this step is skipped on older releases, and the
	// builder's sound, defaults and colour apply there instead.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val importance = NotificationManager.IMPORTANCE_DEFAULT
		val notificationChannel = NotificationChannel(channelId,
			getString(R.string.scheduled_notification), importance)
		notificationChannel.description = getString(R.string.scheduled_notification)
		notificationChannel.enableLights(true)
		notificationChannel.lightColor = Color.BLUE
		notificationChannel.enableVibration(true)
		notificationChannel.setShowBadge(true)
		notificationManager.createNotificationChannel(notificationChannel)
	}
	val notificationBuilder = NotificationCompat.Builder(this, channelId)
	notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round)
	notificationBuilder.setContentTitle(title)
	notificationBuilder.setContentText(message)
	val bigTextStyle = NotificationCompat.BigTextStyle()
	bigTextStyle.bigText(message)
	notificationBuilder.setStyle(bigTextStyle)
	notificationBuilder.setAutoCancel(true)
	notificationBuilder.setSound(soundUri)
	notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
	notificationBuilder.setColor(color)
	notificationBuilder.setContentIntent(contentIntent)
	val notification = notificationBuilder.build()
	// Posting again with the same notificationId replaces the earlier notification instead of
	// adding a new one.
	notificationManager.notify(notificationId, notification)
}

fun Context.shareApp(shareText: String) {
	val sendIntent = Intent()
	sendIntent.action = Intent.ACTION_SEND
	sendIntent.putExtra(Intent.EXTRA_TEXT,
		"$shareText\n\n" + "https://play.google.com/store/apps/details?id=${packageName}")
	sendIntent.type = "text/plain"
	startActivity(Intent.createChooser(sendIntent, "Share"))
}

fun Context.showRateUsDialog(rateNowClickListener: View.OnClickListener) {
	val dialogRateApp = Dialog(this)
	dialogRateApp.setContentView(R.layout.dg_dialog_for_rate_us)
	if (dialogRateApp.window != null) {
		dialogRateApp.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
	}
	val ivRatePanel = dialogRateApp.findViewById<ImageView>(R.id.ivRatePanel)
	val animationRate = AnimationUtils.loadAnimation(this, com.common.module.R.anim.ad_zoom)
	ivRatePanel.clearAnimation()
	ivRatePanel.startAnimation(animationRate)
	// The animated panel and the Rate Now text both dismiss the dialog first and then pass the
	// clicked view to the caller's listener.
	ivRatePanel.setOnClickListener {
		dialogRateApp.dismiss()
		rateNowClickListener.onClick(it)
	}
	val tvAppName = dialogRateApp.findViewById<TextView>(R.id.tvAppName)
	val animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in)
	animation.duration = 1000
	tvAppName.clearAnimation()
	tvAppName.startAnimation(animation)

	val tvNoThanx = dialogRateApp.findViewById<TextView>(R.id.tvNoThanx)
	val tvRateNow = dialogRateApp.findViewById<TextView>(R.id.tvRateNow)
	tvNoThanx.setOnClickListener { dialogRateApp.dismiss() }
	tvRateNow.setOnClickListener {
		dialogRateApp.dismiss()
		rateNowClickListener.onClick(it)
	}
	// Outside touches cannot close the dialog, so it is closed only by one of its three click
	// targets or by the back key.
	dialogRateApp.setCanceledOnTouchOutside(false)
	dialogRateApp.show()
}

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
fun Context.saveScreenSize() {
	val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
	val display = wm.defaultDisplay
	val size = Point()
	display.getSize(size)
	// These values feed showBuyAdFreeDialog, so this must run before that dialog is shown if its
	// width is to match the screen.
	CleanerState.screenWidth = size.x
	CleanerState.screenHeight = size.y
}

fun Context.isInstalledFromStore(): Boolean {
	// Entries are matched as substrings of the installer name, so short entries such as "vivo"
	// accept any installer whose name contains them.
	val validInstallers: MutableList<String> = ArrayList(listOf("com.android.vending",
		"com.google.android.feedback",
		"com.sec.android.app.samsungapps", "com.realmestore.app",
		"com.amazon.venezia", "vivo", "xiaomi", "com.heytap.market"))

	val installer =
		packageManager?.getInstallerPackageName(packageName)
	// A null installer, as with sideloaded installs, makes this false.
	return installer != null && validInstallers.any { installer.contains(it) }
}

/**
 * Chooses the largest binary unit not above the size. For example, 1,572,864 bytes falls in the
 * megabyte range and gives "1.5 MB".
 */
fun formatFileSize(fileSize: Long): String {
	val kiloByte = 1024L
	val megaByte = 1024L * kiloByte
	val gigaByte = 1024L * megaByte
	val teraByte = 1024L * gigaByte
	val petaByte = 1024L * teraByte
	val exaByte = 1024L * petaByte
	return when {
		fileSize < kiloByte -> {
			formatOneDecimal(fileSize.toDouble()) + " B"
		}
		fileSize in kiloByte until megaByte -> {
			formatOneDecimal(fileSize / kiloByte.toDouble()) + " KB"
		}
		fileSize in megaByte until gigaByte -> {
			formatOneDecimal(fileSize / megaByte.toDouble()) + " MB"
		}
		fileSize in gigaByte until teraByte -> {
			formatOneDecimal(fileSize / gigaByte.toDouble()) + " GB"
		}
		fileSize in teraByte until petaByte -> {
			formatOneDecimal(fileSize / teraByte.toDouble()) + " TB"
		}
		fileSize in petaByte until exaByte -> {
			formatOneDecimal(fileSize / petaByte.toDouble()) + " Pb"
		}
		fileSize >= exaByte -> {
			formatOneDecimal(fileSize / exaByte.toDouble()) + " Eb"
		}
		else -> {
			"0"
		}
	}
}

private fun formatOneDecimal(number: Double): String {
	// Locale.US keeps the decimal separator a dot on every device.
	val format = String.format(Locale.US, "%.1f", number)
	return format
}

/**
 * Returns the lowercase hex MD5 of the file, or null if MD5 is unavailable or the file cannot be
 * opened. Read errors are rethrown as RuntimeException.
 */
fun computeFileMd5(file: File?): String? {
	val digester: MessageDigest
	try {
		digester = MessageDigest.getInstance("MD5")
	} catch (e: NoSuchAlgorithmException) {
		return null
	}

	val fis: InputStream
	try {
		fis = FileInputStream(file)
	} catch (e: FileNotFoundException) {
		return null
	}

	val buffer = ByteArray(8192)

	try {
		var byteCount: Int
		// The loop stops when read returns 0 or -1.
		while (fis.read(buffer).also { byteCount = it } > 0) {
			digester.update(buffer, 0, byteCount)
		}

		val digest = digester.digest()
		val bi = BigInteger(1, digest)
		val hex = bi.toString(16)
		// BigInteger drops leading zero digits, so the hex is left-padded to 32 characters with
		// spaces, which are then turned into zeros.
		return String.format("%32s", hex).replace(' ', '0')
	} catch (e: IOException) {
		throw RuntimeException("Unable to process file for MD5", e)
	} finally {
		try {
			fis.close()
		} catch (e: IOException) {
		}

	}
}

@Throws(PackageManager.NameNotFoundException::class)
fun getAppSize(context: Context, packageName: String?): Long {
	val packageManager = context.packageManager
	val applicationInfo = packageManager.getApplicationInfo(packageName!!, 0)
	// Only the file at publicSourceDir is measured. The call throws NameNotFoundException for a
	// package that is not installed, and the non-null assertion throws for a null name.
	return File(applicationInfo.publicSourceDir).length()
}

// Shortens a split path to "<entry after "0">/.../<last entry>"
fun List<String>.summarizePath(): String {
	// If "0" is absent, indexOf gives -1, so the first entry is used.
	// ["storage","emulated","0","DCIM","a.jpg"] gives "DCIM/.../a.jpg". An empty list, or one
	// whose "0" is the last entry, gives "".
	return if (!(indexOf("0") + 1 > size - 1)) {
		this[indexOf("0") + 1] + "/" + "..." + "/" + this[size - 1]
	} else {
		""
	}
}

fun getMinutesUntilWindow(): Long {
	val currentTime = Calendar.getInstance()
	val startTime = Calendar.getInstance()
	val endTime = Calendar.getInstance()
	// Calendar is lenient, so an hour of windowStartHour + 12 past 23 rolls into the next day.
	startTime[Calendar.HOUR_OF_DAY] = CleanerState.windowStartHour
	startTime[Calendar.MINUTE] = 0
	startTime[Calendar.SECOND] = 0
	endTime[Calendar.HOUR_OF_DAY] = CleanerState.windowStartHour + 12
	endTime[Calendar.MINUTE] = 0
	endTime[Calendar.SECOND] = 0

	val current = currentTime.time
	val start = startTime.time
	val end = endTime.time
	var diff = start.time - current.time
	// Example: with windowStartHour 9 at 10:30, the start has passed, so this counts to 21:00 and
	// returns 630. If both times have passed, this counts to 09:00 the next day.
	if (diff <= 0) diff = end.time - current.time
	if (diff <= 0) { startTime.add(Calendar.DATE, 1); diff = startTime.timeInMillis - current.time }
	// The millisecond difference is truncated to whole minutes, so 90,000 ms becomes 1.
	return TimeUnit.MILLISECONDS.toMinutes(diff)
}

// Rounds the size up to the next power-of-two bucket, up to the 1024 bucket
fun Long.roundSizeToBucket(): Long {
	// The size in KB is compared against megabytesToBytes values. For example, 3,221,225,472 bytes
	// is 3,145,728 KB, which lies between 2,097,152 and 4,194,304, so 4,194,304 is returned.
	// Values equal to a bound, or at least 1,073,741,824, fall to the else branch and return the
	// KB value unchanged.
	val fileSizeKey = (this / 1024) // inKb
	return when {
		fileSizeKey < megabytesToBytes(2) -> {
			megabytesToBytes(2)
		}
		fileSizeKey > megabytesToBytes(2) && fileSizeKey < megabytesToBytes(4) -> {
			megabytesToBytes(4)
		}
		fileSizeKey > megabytesToBytes(4) && fileSizeKey < megabytesToBytes(8) -> {
			megabytesToBytes(8)
		}
		fileSizeKey > megabytesToBytes(8) && fileSizeKey < megabytesToBytes(16) -> {
			megabytesToBytes(16)
		}
		fileSizeKey > megabytesToBytes(16) && fileSizeKey < megabytesToBytes(32) -> {
			megabytesToBytes(32)
		}
		fileSizeKey > megabytesToBytes(32) && fileSizeKey < megabytesToBytes(64) -> {
			megabytesToBytes(64)
		}
		fileSizeKey > megabytesToBytes(64) && fileSizeKey < megabytesToBytes(128) -> {
			megabytesToBytes(128)
		}
		fileSizeKey > megabytesToBytes(128) && fileSizeKey < megabytesToBytes(256) -> {
			megabytesToBytes(256)
		}
		fileSizeKey > megabytesToBytes(256) && fileSizeKey < megabytesToBytes(512) -> {
			megabytesToBytes(512)
		}
		fileSizeKey > megabytesToBytes(512) && fileSizeKey < megabytesToBytes(1024) -> {
			megabytesToBytes(1024)
		}
		else -> {
			fileSizeKey
		}
	}
}

/**
 * Any failure is caught and printed, and whatever hex has been built so far is returned, which is
 * "" if digesting did not finish.
 */
fun computeFileHash(path: String): String {
	var result = ""
	try {
		val stream = FileInputStream(path)
		val buffer = ByteArray(1024)
		val digest = MessageDigest.getInstance("MD5")
		var numRead = 0
		while (numRead != -1) {
			numRead = stream.read(buffer)
			if (numRead > 0) digest.update(buffer, 0, numRead)
		}
		stream.close()
		// Adding 0x100 forces three hex digits, and dropping the first keeps two. For example,
		// byte 0x0A gives 266, then "10a", then "0a".
		for (b in digest.digest()) result += Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1)

	} catch (ex: Throwable) {
		ex.printStackTrace()
	}
	return result.uppercase()
}

fun isAccessibilityServiceEnabled(context: Context): Boolean {
	var accessibilityEnabled = 0
	// Built in the same package/class form that the system uses for entries in the
	// enabled-services list.
	val service = context.packageName + "/" + PhoneCleanerAccessibilityService::class.java.canonicalName
	try {
		accessibilityEnabled = Settings.Secure.getInt(context.applicationContext.contentResolver,
			Settings.Secure.ACCESSIBILITY_ENABLED)
	} catch (e: Settings.SettingNotFoundException) {
	}
	val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
	// When the global accessibility switch is off or unreadable, the per-service list is never
	// read and the result is false.
	if (accessibilityEnabled == 1) {
		val settingValue = Settings.Secure.getString(context.applicationContext.contentResolver,
			Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
		if (settingValue != null) {
			mStringColonSplitter.setString(settingValue)
			while (mStringColonSplitter.hasNext()) {
				val accessibilityService = mStringColonSplitter.next()
				// A case-insensitive suffix match finds this service in the colon-separated list
				// of enabled services.
				if (accessibilityService.endsWith(service, ignoreCase = true)) {
					return true
				}
			}
		}
	}
	return false
}

private fun megabytesToBytes(megaBytes: Long) = megaBytes * 1024 * 1024

@Suppress("DuplicatedCode")
fun Context.isInternetConnected(): Boolean {
	var connectivity: ConnectivityManager?
	try {
		// The application context is tried first. If that lookup throws, this context is used, and
		// if that also fails, the result is false.
		connectivity = applicationContext.getSystemService(
			Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	} catch (e: Exception) {
		e.printStackTrace()
		connectivity = try {
			getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
	}
	try {
		if (connectivity != null) {
			// From Lollipop on, only the active network is checked, and a connecting state also
			// counts. Older releases need a network that is fully CONNECTED.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				val activeNetwork: NetworkInfo? = connectivity.activeNetworkInfo
				return activeNetwork != null && activeNetwork.isConnectedOrConnecting

			} else {
				@Suppress("DEPRECATION")
				val i = connectivity.allNetworkInfo

				for (j in i.indices)
					@Suppress("DEPRECATION")
					if (i[j].state == NetworkInfo.State.CONNECTED) {
						AnalyticsLogger.log("Utils", "isConnectingToInternet: NETWORKNAME=" + i[j].typeName)

						return true
					}
			}
		}
		return false
	} catch (e: Exception) {
		e.printStackTrace()
		return false
	}
}

fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
	val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
	// Matches on the fully qualified class name, against every running service the ActivityManager
	// reports.
	for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
		if (serviceClass.name == service.service.className) {
			return true
		}
	}
	return false
}

fun isSystemApp(pkgInfo: PackageInfo): Boolean {
	// Only the FLAG_SYSTEM bit is tested.
	return pkgInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
}

fun Context.openPlayStore() {
	val uri = Uri.parse("market://details?id=" + packageName)
	val goToMarket = Intent(Intent.ACTION_VIEW, uri)

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) goToMarket.addFlags(
		Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
	else goToMarket.addFlags(
		Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

	// If no app handles the market scheme, the same listing opens over HTTP instead, without the
	// task flags set above.
	try {
		startActivity(goToMarket)
	} catch (e: ActivityNotFoundException) {
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
			"http://play.google.com/store/apps/details?id=" + packageName)))
	}
}

fun Activity.openAppSettings(requestCode: Int) {
	val intent = Intent()
	intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
	val uri: Uri = Uri.fromParts("package", packageName, null)
	intent.data = uri
	// The flag is set before launching, so BaseActivity can tell that the user left for the system
	// settings screen.
	BaseActivity.isExternalScreenOpen = true
	// A request code of 0 or below launches without expecting a result.
	if (requestCode > 0)
		startActivityForResult(intent, requestCode)
	else
		startActivity(intent)
}

fun isAndroid11OrAbove(): Boolean {
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}

/**
 * deletedFileCount is left unchanged.
 */
fun resetCounters() {
	CleanerState.cleanedBytes = 0L
	CleanerState.scannedBytes = 0L
	CleanerState.selectedCount = 0
	CleanerState.junkCount = 0
}

fun calculatePercent(value: Int, totalValue: Int): Float {
	// Float division gives 25 of 200 as 12.5. A zero total gives Infinity, or NaN when value is
	// also 0.
	return ((value.toFloat() / totalValue.toFloat()) * 100)
}

fun deleteTokenIfAdFree() {
	val appPref = AppPref.getInstance()
	// The ad-free flag defaults to false, so the messaging token is kept unless the preference was
	// explicitly set.
	val isAdFree = appPref.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
	if (isAdFree) FirebaseMessaging.getInstance().deleteToken()
}

fun deleteSelectedFile(filesModel: FilesModel) {
	if (filesModel.isSelected) {
		// The counter is raised before deleting, whether or not delete succeeds. Unselected files
		// are left alone.
		CleanerState.deletedFileCount = CleanerState.deletedFileCount + 1
		File(filesModel.path)
			.delete()
	}
}

fun Context.createSplashIntent(): Intent {
	val contentIntent = Intent(this, SplashActivity::class.java)
	// NEW_TASK with CLEAR_TASK replaces any existing task, so the splash screen starts a fresh
	// stack carrying the launched-from-notification extra.
	contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
	contentIntent.putExtra(CleanerState.launchedFromNotifKey, true)
	return contentIntent
}

fun Context.showBuyAdFreeDialog(onClickListener: View.OnClickListener) {
	val dialog = Dialog(this)
	dialog.setContentView(R.layout.sm_dialog_buy_adfree)
	val layoutParams = WindowManager.LayoutParams()
	if (dialog.window != null) {
		layoutParams.copyFrom(dialog.window!!.attributes)
		dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		val width = WindowManager.LayoutParams.MATCH_PARENT
		val height = WindowManager.LayoutParams.WRAP_CONTENT
		layoutParams.width = width
		layoutParams.height = height
		// This overrides the MATCH_PARENT width set just above with 90% of the stored screen
		// width, for example 1080 - 108 = 972.
		layoutParams.width = CleanerState.screenWidth - CleanerState.screenWidth / 10

		dialog.window!!.attributes = layoutParams
	}

	dialog.setCanceledOnTouchOutside(false)
	val btnCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
	val btnTryForFree = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)

	btnTryForFree.setOnClickListener {
		onClickListener.onClick(it)
		dialog.dismiss()
	}
	btnCancel.setOnClickListener {
		dialog.dismiss()
	}
	dialog.setCanceledOnTouchOutside(false)
	dialog.show()
}
