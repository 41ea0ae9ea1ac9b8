// Stands in for the view properties that the retired kotlin-android-extensions plugin generated for
// layout activity_scan_device_intial (import kotlinx.android.synthetic.main.activity_scan_device_intial.*),
// as ScanDeviceInitialActivity reads them: one findViewById per view, typed as that file uses it.
package kotlinx.android.synthetic.main.activity_scan_device_intial

import android.app.Activity
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.lorronia.phonecleaner.R

val Activity.rlAds: RelativeLayout get() = findViewById(R.id.rlAds)
val Activity.lav1: LottieAnimationView get() = findViewById(R.id.lav1)
val Activity.lav2: LottieAnimationView get() = findViewById(R.id.lav2)
val Activity.ivAppProgress: AppCompatImageView get() = findViewById(R.id.ivAppProgress)
val Activity.ivFileProgress: AppCompatImageView get() = findViewById(R.id.ivFileProgress)
val Activity.tvFilePath: AppCompatTextView get() = findViewById(R.id.tvFilePath)
val Activity.tvThreatPercent: AppCompatTextView get() = findViewById(R.id.tvThreatPercent)
val Activity.ivEnd: AppCompatImageView get() = findViewById(R.id.ivEnd)
val Activity.tvToolbarTitle: AppCompatTextView get() = findViewById(R.id.tvToolbarTitle)
