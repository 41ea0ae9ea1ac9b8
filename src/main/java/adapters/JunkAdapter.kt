/*
 * Binds JunkModel entries to checkbox rows inflated from item_cacheapps and forwards row clicks to
 * an ItemSelectionChangeListener. The useItemDrawable flag is fixed at construction and sent back
 * on every click. It chooses between two bindings: a shared file icon, or the model's own drawable
 * together with a size that is blanked for entries containing "cpu". In both modes fileSize is
 * either ready-made text ending in b or B, shown unchanged, or a byte count that is trimmed and
 * formatted. isSelected is only read here; the listener gets the position and checkbox to change
 * it.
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
import app.contract.ItemSelectionChangeListener
import app.util.formatFileSize
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.JunkModel

class JunkAdapter(
    private val junkItems: List<JunkModel>,
    private var useItemDrawable: Boolean,
    private val clickListener: ItemSelectionChangeListener
) : RecyclerView.Adapter<JunkAdapter.JunkItemViewHolder>() {

    /**
     * Forwards the position captured at bind time, the row's checkbox and useItemDrawable; the
     * clicked view is not passed on.
     */
    private fun onItemClicked(
        junkItemHolder: JunkItemViewHolder,
        position: Int,
        view: View
    ) {
        clickListener.onItemSelectionChanged(
            position,
            junkItemHolder.getCheckBox(), useItemDrawable
        )
    }

    override fun onBindViewHolder(holder: JunkItemViewHolder, position: Int) {
        // Bind your data to the views in the ViewHolder
        holder.getCheckBox().isChecked = junkItems[position].isSelected
        if (!useItemDrawable) {
            holder.getIcon()
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        holder.getRootView().context,
                        R.drawable.ic_files
                    )
                )

            holder.getName().text = junkItems[position].fileName
            // The suffix check ignores case, so "12 KB" or "300b" is displayed unchanged. " 4096 "
            // is trimmed to 4096L and formatted, and any other text makes toLong throw.
            if (junkItems[position].fileSize.endsWith("b", true)){
                holder.getSize().text = junkItems[position].fileSize
            } else {
                holder.getSize().text = formatFileSize(junkItems[position].fileSize.trim().toLong())
            }
        } else {
            holder.getName().text = junkItems[position].fileName
            // Branch order matters here. The b suffix is tested first, so a value ending in b is
            // shown as text even if it contains "cpu". The "cpu" match is case-sensitive, and only
            // text that fails both tests is parsed as a number.
            when {
                junkItems[position].fileSize.endsWith("b",true) -> {
                    holder.getSize().text = junkItems[position].fileSize
                }
                junkItems[position].fileSize.contains("cpu") -> {
                    holder.getSize().text = ""
                }
                else -> {
                    holder.getSize().text =  formatFileSize(junkItems[position].fileSize.trim().toLong())
                }
            }
            // In this mode each model supplies its own icon, which replaces whatever the recycled
            // row showed.
            holder.getIcon().setImageDrawable(junkItems[position].drawable)
        }

        // on Junk Item Holder Click
        holder.itemView.setOnClickListener { onItemClicked(holder, position, it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JunkItemViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_cacheapps, parent, false)
        return JunkItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return junkItems.size
    }

    /**
     * Caches the row's child views so that each bind skips the findViewById lookups.
     */
    class JunkItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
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
