/*
 * No-argument completion callback that ConsentManager's request and form methods take.
 */
package app.contract

interface ResultCallback {
    fun onDone()
}
