/*
 * Fills a RecyclerView with one row per entry of either an app list or a file list, chosen once by
 * the showApps flag given at construction. The flag steers every stage: onCreateViewHolder hides
 * or shows row widgets, onBindViewHolder reads the matching list, and getItemCount counts it. Row
 * clicks change nothing here; they are forwarded to the ItemSelectionChangeListener together with
 * the row's checkbox.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.contract.ItemSelectionChangeListener
import app.util.formatFileSize
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.AppModel
import com.lorronia.phonecleaner.datalayers.models.FilesModel

/**
 * Only one of apps and files is read for a given showApps value, so the other may be null. If the
 * chosen list is null, getItemCount returns 0 and no rows appear.
 */
class CacheAppsAdapter(private val showApps: Boolean,
                       private val apps: ArrayList<AppModel>?,
                       private val files : ArrayList<FilesModel>?,
                       private val itemSelection : ItemSelectionChangeListener) :
    RecyclerView.Adapter<CacheAppsAdapter.CacheAppViewHolder>() {

    class CacheAppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView : View
        private val icon : AppCompatImageView
        private val name : AppCompatTextView
        private val size : AppCompatTextView
        private val cbSelect : AppCompatCheckBox
        init {
            rootView = view
            icon = view.findViewById(R.id.ivItemIcon)
            name = view.findViewById(R.id.tvItemName)
            size = view.findViewById(R.id.tvItemSize)
            cbSelect = view.findViewById(R.id.cbDeleteSelection)
        }

        fun getCheckBox(): AppCompatCheckBox {
            return cbSelect
        }

        fun getIcon(): AppCompatImageView {
            return icon
        }

        fun getNameText(): AppCompatTextView {
            return name
        }

        fun getSizeText(): AppCompatTextView {
            return size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CacheAppViewHolder {
        val result = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cacheapps, parent, false)
        // In app mode each row shows the ivVirusAppNavigate image instead of the size text and
        // checkbox. The checkbox is only hidden, so binding and clicks still use it.
        if(showApps){
            result.findViewById<AppCompatImageView>(R.id.ivVirusAppNavigate).visibility = View.VISIBLE
            result.findViewById<AppCompatTextView>(R.id.tvItemSize).visibility = View.GONE
            result.findViewById<AppCompatCheckBox>(R.id.cbDeleteSelection).visibility = View.GONE
        }
        return CacheAppViewHolder(result)
    }

    override fun onBindViewHolder(holder: CacheAppViewHolder, position: Int) {
        // Both branches set the checkbox from the model's isSelected, so a recycled row takes the
        // tick of its new item. App rows set an icon; file rows set a formatted size and leave the
        // icon untouched.
        if(showApps && apps != null){
            holder.getCheckBox().isChecked = apps[position].isSelected
            holder.getNameText().text = apps[position].name
            holder.getIcon().setImageDrawable(apps[position].appIcon)
        }else if(!showApps && files != null){
            holder.getCheckBox().isChecked = files[position].isSelected
            holder.getNameText().text = files[position].name
            holder.getSizeText().text = formatFileSize(files[position].size.toLong())
        }
        holder.itemView.setOnClickListener { handleItemClick(this, position, holder, it) }
    }

    private fun handleItemClick(
        adapter: CacheAppsAdapter,
        position: Int,
        holder: CacheAppViewHolder,
        view: View
    ) {
        // The position is the one captured when the row was last bound. Any change to the model or
        // to the checkbox has to come from the listener.
        adapter.itemSelection.onItemSelectionChanged(position, holder.getCheckBox(), adapter.showApps)
    }

    override fun getItemCount(): Int {
        if (showApps && apps != null)
            return apps.size
        if (!showApps && files != null)
            return files.size

        return 0
    }
}
