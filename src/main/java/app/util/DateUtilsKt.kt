/*
 * Converts between epoch milliseconds and "dd MMMM yyyy" strings in the device locale, and
 * reformats a date string in short form.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatDate(time: Long?): String {
	return try {
		val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
		// A null time makes format throw, which is caught, so the result is "".
		simpleDateFormat.format(time?.let { Date(it) })
	} catch (ex: Exception) {
		ex.printStackTrace()
		""
	}
}

fun parseDate(time: String?): Long {
	val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
	return try {
		simpleDateFormat.parse(time)!!.time
	} catch (ex: Exception) {
		// Unparseable or null input gives 0.
		0
	}
}

fun formatUpdateDate(updateDate: String): String {
	val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
	val apiDate: Date = Date(updateDate)
	return sdf.format(apiDate)
}
