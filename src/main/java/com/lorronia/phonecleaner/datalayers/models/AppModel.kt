/*
 * Mutable app record: name, package name, optional icon and a selection flag that defaults to
 * false.
 */
package com.lorronia.phonecleaner.datalayers.models

import android.graphics.drawable.Drawable

data class AppModel(
    var name: String,
    var pckgName: String,
    var appIcon: Drawable?,
    var isSelected: Boolean = false,
)
