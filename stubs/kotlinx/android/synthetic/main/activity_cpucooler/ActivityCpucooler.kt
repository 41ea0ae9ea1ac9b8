// Stands in for the view properties that the retired kotlin-android-extensions plugin generated for
// layout activity_cpucooler (import kotlinx.android.synthetic.main.activity_cpucooler.*), as
// PhoneOptimizerActivity reads them: one findViewById per view, typed as that file uses it.
package kotlinx.android.synthetic.main.activity_cpucooler

import android.app.Activity
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.customview.GradientView

/**
 * Each read here calls findViewById again, while the plugin's properties kept found views in a
 * per-activity cache. An id missing from the layout also fails here on read, since the declared
 * type is non-null, whereas the plugin's platform-typed property passed the null on.
 */
val Activity.rlAds: RelativeLayout get() = findViewById(R.id.rlAds)
val Activity.lpProgress: ProgressBar get() = findViewById(R.id.lpProgress)
val Activity.lav1: LottieAnimationView get() = findViewById(R.id.lav1)
val Activity.lav2: LottieAnimationView get() = findViewById(R.id.lav2)
val Activity.lavCpu: LottieAnimationView get() = findViewById(R.id.lavCpu)
val Activity.tvPhoneSize: AppCompatTextView get() = findViewById(R.id.tvPhoneSize)
val Activity.tvPhoneSizeFound: AppCompatTextView get() = findViewById(R.id.tvPhoneSizeFound)
val Activity.tvProgressText: AppCompatTextView get() = findViewById(R.id.tvProgressText)
val Activity.tvCpuApps: AppCompatTextView get() = findViewById(R.id.tvCpuApps)
val Activity.tvText1: AppCompatTextView get() = findViewById(R.id.tvText1)
val Activity.tvText2: AppCompatTextView get() = findViewById(R.id.tvText2)
val Activity.tvToolbarTitle: AppCompatTextView get() = findViewById(R.id.tvToolbarTitle)
val Activity.mlOuter: MotionLayout get() = findViewById(R.id.mlOuter)
val Activity.mlJunkInfo: MotionLayout get() = findViewById(R.id.mlJunkInfo)
val Activity.rvJunkFiles: RecyclerView get() = findViewById(R.id.rvJunkFiles)
val Activity.cbDeleteSelection: AppCompatCheckBox get() = findViewById(R.id.cbDeleteSelection)
val Activity.cbComplete1: AppCompatCheckBox get() = findViewById(R.id.cbComplete1)
val Activity.cbComplete2: AppCompatCheckBox get() = findViewById(R.id.cbComplete2)
val Activity.ivIcon1: AppCompatImageView get() = findViewById(R.id.ivIcon1)
val Activity.ivIcon2: AppCompatImageView get() = findViewById(R.id.ivIcon2)
val Activity.ivEnd: AppCompatImageView get() = findViewById(R.id.ivEnd)
val Activity.rlProgressView: RelativeLayout get() = findViewById(R.id.rlProgressView)
val Activity.gradient: GradientView get() = findViewById(R.id.gradient)
val Activity.llPhoneOptimizer: LinearLayoutCompat get() = findViewById(R.id.llPhoneOptimizer)
