/*
 * Foreground and background events raised by AppForegroundTracker from memory trims and activity
 * resumes.
 */
package app.lifecycle

interface ForegroundCallback {

    fun onEnterForeground()

    fun onEnterBackground()
}
