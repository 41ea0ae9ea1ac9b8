/*
 * Forwards Bluetooth adapter state broadcasts to a BatterySaverActivity as onBluetoothOn or
 * onBluetoothOff. Intermediate states, a missing extra (read as ERROR) and a null intent match
 * neither branch and are ignored.
 */
package receivers

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.contract.BluetoothStateListener
import com.lorronia.phonecleaner.activities.BatterySaverActivity

class BluetoothStateReceiver : BroadcastReceiver() {
    lateinit var bluetoothStateListener: BluetoothStateListener
    override fun onReceive(context: Context?, intent: Intent?) {
        // Re-bound on every broadcast from the receiving context, which must be
        // BatterySaverActivity or the cast throws.
        bluetoothStateListener = context as BatterySaverActivity
        val state = intent?.getIntExtra(
            BluetoothAdapter.EXTRA_STATE,
            BluetoothAdapter.ERROR
        )
        if (state == BluetoothAdapter.STATE_ON) {
            bluetoothStateListener.onBluetoothOn()
        } else if (state == BluetoothAdapter.STATE_OFF) {
            bluetoothStateListener.onBluetoothOff()
        }
    }
}
