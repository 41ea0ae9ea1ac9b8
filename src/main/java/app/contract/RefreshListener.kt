/*
 * Single no-argument callback asking the implementer to refresh its content.
 */
package app.contract

interface RefreshListener {
    fun refresh()
}
