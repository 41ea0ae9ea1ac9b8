/*
 * Mutable file record: name, optional drawable, path, size as text, selection flag, view type, and
 * a category that defaults to 3.
 */
package com.lorronia.phonecleaner.datalayers.models

import android.graphics.drawable.Drawable

data class FilesModel(
    var name: String,
    var drawable: Drawable?,
    var path: String,
    var size: String,
    var isSelected: Boolean,
    var viewType: Int,
    var fileCategory: Int = 3,
)
