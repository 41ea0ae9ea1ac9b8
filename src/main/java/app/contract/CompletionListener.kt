/*
 * Single no-argument callback signalling that some operation has finished.
 */
package app.contract

interface CompletionListener {
    fun onComplete()
}
