/*
 * Callback reporting a row's position, its checkbox and its toggled checked state.
 */
package app.contract

import androidx.appcompat.widget.AppCompatCheckBox

interface ItemToggleListener {
    fun onItemToggled(position: Int, checkBox: AppCompatCheckBox, isChecked: Boolean)
}
