/*
 * Callbacks for Bluetooth switching on or off, invoked by BluetoothStateReceiver.
 */
package app.contract

interface BluetoothStateListener {
    fun onBluetoothOn()
    fun onBluetoothOff()
}
