/*
 * Row check callback; DuplicateFilesFragment flips the item and sets the checkbox.
 */
package app.contract

import androidx.appcompat.widget.AppCompatCheckBox

interface ItemCheckListener {
    fun onItemChecked(position: Int, cbDeleteSelection: AppCompatCheckBox)
}
