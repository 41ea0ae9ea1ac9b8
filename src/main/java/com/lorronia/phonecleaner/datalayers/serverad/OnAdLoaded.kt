/*
 * Callback that reports, as a boolean, whether an ad load succeeded.
 */
package com.lorronia.phonecleaner.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
