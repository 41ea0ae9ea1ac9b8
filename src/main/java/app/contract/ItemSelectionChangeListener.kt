/*
 * Callback reporting a row's position, its checkbox and new selection state.
 */
package app.contract

import androidx.appcompat.widget.AppCompatCheckBox

interface ItemSelectionChangeListener {
    fun onItemSelectionChanged(position: Int, checkBox: AppCompatCheckBox, isSelected: Boolean)
}
