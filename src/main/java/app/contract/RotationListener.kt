/*
 * Callbacks for auto-rotate being turned off or on; RotationObserver calls them.
 */
package app.contract

interface RotationListener {
    fun onRotationLocked()
    fun onRotationUnlocked()
}
