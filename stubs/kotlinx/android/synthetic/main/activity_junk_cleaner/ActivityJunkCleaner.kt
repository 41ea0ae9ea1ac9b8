// Stand-in for the view properties that the kotlin-android-extensions plugin generated from
// layout activity_junk_cleaner (the plugin is gone in Kotlin 2): one findViewById per view that
// JunkCleanerActivity reads, typed as it uses them.
package kotlinx.android.synthetic.main.activity_junk_cleaner

import android.app.Activity
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.customview.GradientView

/**
 * Unlike the plugin, which cached each found view inside the activity, every read of these
 * properties runs findViewById anew, so reading one repeatedly repeats the lookup.
 */
val Activity.tbMain: Toolbar get() = findViewById(R.id.tbMain)
val Activity.ivEnd: AppCompatImageView get() = findViewById(R.id.ivEnd)
val Activity.tvToolbarTitle: AppCompatTextView get() = findViewById(R.id.tvToolbarTitle)
val Activity.rlAds: RelativeLayout get() = findViewById(R.id.rlAds)
val Activity.gradient: GradientView get() = findViewById(R.id.gradient)
val Activity.tvSize: AppCompatTextView get() = findViewById(R.id.tvSize)
val Activity.tvSizeFound: AppCompatTextView get() = findViewById(R.id.tvSizeFound)
val Activity.tvFilePath: AppCompatTextView get() = findViewById(R.id.tvFilePath)
val Activity.lavJunk: LottieAnimationView get() = findViewById(R.id.lavJunk)
val Activity.sv1: ScrollView get() = findViewById(R.id.sv1)
val Activity.mlOuter: MotionLayout get() = findViewById(R.id.mlOuter)
val Activity.mlJunkInfo: MotionLayout get() = findViewById(R.id.mlJunkInfo)
val Activity.rlProgressView: RelativeLayout get() = findViewById(R.id.rlProgressView)
val Activity.lpProgress: ProgressBar get() = findViewById(R.id.lpProgress)
val Activity.tvProgressText: AppCompatTextView get() = findViewById(R.id.tvProgressText)
val Activity.ivIcon1: AppCompatImageView get() = findViewById(R.id.ivIcon1)
val Activity.ivIcon2: AppCompatImageView get() = findViewById(R.id.ivIcon2)
val Activity.ivIcon3: AppCompatImageView get() = findViewById(R.id.ivIcon3)
val Activity.ivIcon4: AppCompatImageView get() = findViewById(R.id.ivIcon4)
val Activity.tvText1: AppCompatTextView get() = findViewById(R.id.tvText1)
val Activity.tvText2: AppCompatTextView get() = findViewById(R.id.tvText2)
val Activity.tvText3: AppCompatTextView get() = findViewById(R.id.tvText3)
val Activity.tvText4: AppCompatTextView get() = findViewById(R.id.tvText4)
val Activity.lav1: LottieAnimationView get() = findViewById(R.id.lav1)
val Activity.lav2: LottieAnimationView get() = findViewById(R.id.lav2)
val Activity.lav3: LottieAnimationView get() = findViewById(R.id.lav3)
val Activity.lav4: LottieAnimationView get() = findViewById(R.id.lav4)
val Activity.cbComplete1: AppCompatCheckBox get() = findViewById(R.id.cbComplete1)
val Activity.cbComplete2: AppCompatCheckBox get() = findViewById(R.id.cbComplete2)
val Activity.cbComplete3: AppCompatCheckBox get() = findViewById(R.id.cbComplete3)
val Activity.cbComplete4: AppCompatCheckBox get() = findViewById(R.id.cbComplete4)
val Activity.tvCacheSize: AppCompatTextView get() = findViewById(R.id.tvCacheSize)
val Activity.tvJunkSize: AppCompatTextView get() = findViewById(R.id.tvJunkSize)
val Activity.tvApkSize: AppCompatTextView get() = findViewById(R.id.tvApkSize)
val Activity.rvCacheFiles: RecyclerView get() = findViewById(R.id.rvCacheFiles)
val Activity.rvJunkFiles: RecyclerView get() = findViewById(R.id.rvJunkFiles)
val Activity.rvApkFiles: RecyclerView get() = findViewById(R.id.rvApkFiles)
/**
 * With a non-null declared type, an id that the current layout lacks throws NullPointerException
 * as soon as the property is read, whereas the plugin's platform-typed property handed back null.
 */
val Activity.rvEmptyFolder: RecyclerView get() = findViewById(R.id.rvEmptyFolder)
