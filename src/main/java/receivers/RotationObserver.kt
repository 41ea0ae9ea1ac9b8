/*
 * Watches the system auto-rotate setting and reports each change to a BatterySaverActivity as
 * rotation locked or unlocked.
 */
package receivers

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import app.contract.RotationListener
import com.lorronia.phonecleaner.activities.BatterySaverActivity

class RotationObserver(
    handler: Handler,
    private val context: Context
) : ContentObserver(handler) {

    /**
     * The cast runs at construction, so the context must be a BatterySaverActivity.
     */
    private val rotationListener: RotationListener = context as BatterySaverActivity

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        val autoRotateEnabled = Settings.System.getInt(
            context.contentResolver,
            Settings.System.ACCELEROMETER_ROTATION
        )
        // 0 means auto-rotate is off; any other value counts as unlocked.
        if (autoRotateEnabled == 0) {
            rotationListener.onRotationLocked()
        } else {
            rotationListener.onRotationUnlocked()
        }
    }
}
