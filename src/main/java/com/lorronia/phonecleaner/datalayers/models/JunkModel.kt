/*
 * Describes one junk item for cleanup: name, path, size text, selection state, optional cache
 * paths and icon.
 */
package com.lorronia.phonecleaner.datalayers.models

import android.graphics.drawable.Drawable

data class JunkModel(
    var fileName: String,
    var filePath: String,
    var fileSize: String,
    var isSelected: Boolean,
    val cachePaths: MutableList<String>? = null,
    var drawable: Drawable? = null,
) {
    /**
     * Builds an empty entry that starts out selected.
     */
    constructor() : this("", "", "", true, null, null)
}
