/*
 * Shows JunkModel entries as checkbox rows with a fixed file icon, and can also show each entry's
 * formatted size. It reports row clicks to an ItemToggleListener. onCreateViewHolder inflates
 * item_cacheapps, and the view holder looks up its icon, name, size and checkbox once.
 * onBindViewHolder copies the model's isSelected, fileName and fileSize into those views and
 * attaches the click handler. The adapter never writes isSelected itself; the listener gets the
 * position, the row's checkbox and the showSize flag and is left to update the state.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.contract.ItemToggleListener
import app.util.formatFileSize
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.JunkModel

class CacheJunkAdapter(
    private val junkItems: List<JunkModel>,
    private var showSize: Boolean,
    private val clickListener: ItemToggleListener
) : RecyclerView.Adapter<CacheJunkAdapter.CacheJunkViewHolder>() {

    /**
     * Hands the listener the position captured at bind time, the row's checkbox and showSize; the
     * clicked view is not passed on.
     */
    private fun onItemClicked(
        itemViewHolder: CacheJunkViewHolder,
        position: Int,
        view: View
    ) {
        clickListener.onItemToggled(
            position,
            itemViewHolder.getCheckBox(),
            showSize
        )
    }

    override fun onBindViewHolder(holder: CacheJunkViewHolder, position: Int) {
        // The checkbox is set from the model on every bind because a recycled row would otherwise
        // keep the previous item's checked state.
        holder.getCheckBox().isChecked = junkItems[position].isSelected
        holder.getName().text = junkItems[position].fileName
        // When showSize is false the size view keeps its layout text. Otherwise fileSize must be a
        // plain byte count once spaces are trimmed, so " 2048 " becomes 2048L before formatting,
        // and text such as "2 KB" makes toLong throw NumberFormatException.
        if (showSize) {
            val size = formatFileSize(junkItems[position].fileSize.trim().toLong())

            holder.getSize().text = size
        }
        holder.getIcon()
            .setImageDrawable(
                AppCompatResources.getDrawable(
                    holder.getRootView().context,
                    R.drawable.ic_files
                )
            )

        // on Cache Junk Item Holder Click
        holder.itemView.setOnClickListener { onItemClicked(holder, position, it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CacheJunkViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_cacheapps, parent, false)
        return CacheJunkViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return junkItems.size
    }

    /**
     * Caches the row's child views so that each bind skips the findViewById lookups.
     */
    class CacheJunkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView: View = view
        private val icon: AppCompatImageView = view.findViewById(R.id.ivItemIcon)
        private val name: AppCompatTextView = rootView.findViewById(R.id.tvItemName)
        private val size: AppCompatTextView = rootView.findViewById(R.id.tvItemSize)
        private val checkBox: AppCompatCheckBox = rootView.findViewById(R.id.cbDeleteSelection)

        fun getCheckBox() = checkBox
        fun getIcon() = icon
        fun getName() = name
        fun getSize() = size
        fun getRootView() = rootView
    }
}
