/*
 * Lists duplicate files grouped under divider rows, and reports taps on file rows to an
 * ItemCheckListener. Each file row has a checkbox, name, size and an icon or image thumbnail. Each
 * FilesModel's viewType picks the row layout: 0 inflates item_duplicatefiledivider and any other
 * value inflates item_cacheapps. onBindViewHolder fills in only rows whose viewType is 1, so
 * divider rows show their layout unchanged. A tap passes the position and checkbox to the
 * listener, which is left to change isSelected.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.phonecleaner.R.id as ViewIds
import app.contract.ItemCheckListener
import app.util.formatFileSize
import com.bumptech.glide.Glide
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.datalayers.models.FilesModel
import java.io.File

class DuplicateFileAdapter(
    private var fileItems: List<FilesModel>,
    private val itemSelectedListener: ItemCheckListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Finds the checkbox again from the row view instead of through the view holder, then hands it
     * to the listener with the position captured when the row was bound.
     */
    private fun onCheckBoxClicked(
        position: Int,
        holder: RecyclerView.ViewHolder,
        view: View
    ) {
        val checkBox = holder.itemView.findViewById<AppCompatCheckBox>(ViewIds.cbDeleteSelection)
        itemSelectedListener.onItemChecked(position, checkBox)
    }

    override fun getItemCount(): Int {
        return fileItems.size
    }

    /**
     * Returning the model's viewType makes RecyclerView create holders per type and recycle a
     * holder only for rows of the same type.
     */
    override fun getItemViewType(position: Int): Int {
        return fileItems[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (fileItems[position].viewType == 1) {
            holder.itemView.findViewById<AppCompatCheckBox>(ViewIds.cbDeleteSelection).isChecked =
                fileItems[position].isSelected
            // The cast holds because onCreateViewHolder builds a DuplicateFileViewHolder for every
            // viewType other than 0.
            val viewHolder = holder as DuplicateFileViewHolder
            viewHolder.getName().text = fileItems[position].name
            // The suffix check ignores case. A size ending in B, such as "3 MB", is shown as it
            // is; any other value must be a plain byte count such as "1048576", which
            // formatFileSize converts.
            if (!fileItems[position].size.endsWith("B", true)) {
                viewHolder.getSize().text =
                    formatFileSize(fileItems[position].size.toLong())
            } else {
                viewHolder.getSize().text = fileItems[position].size
            }
            holder.itemView.findViewById<AppCompatCheckBox>(ViewIds.cbDeleteSelection).isChecked =
                fileItems[position].isSelected
            // The click target is the whole row container, clItemParent, not the checkbox alone,
            // and the handler keeps the position bound here.
            holder.itemView.findViewById<ConstraintLayout>(ViewIds.clItemParent)
                .setOnClickListener { onCheckBoxClicked(position, holder, it) }

            // categories 0 and 1 get a thumbnail, 2 is music, 3 is documents. A recycled row's
            // pending thumbnail load is cleared first, so it cannot replace a fixed icon.
            Glide.with(viewHolder.getRootView().context).clear(viewHolder.getIcon())
            // A category outside 0 to 3 sets no icon in this call.
            when (fileItems[position].fileCategory) {
                0, 1 -> {
                    // Glide loads the file at path into the icon and shows ic_documents until the
                    // image is ready.
                    Glide.with(viewHolder.getRootView().context)
                        .load(File(fileItems[position].path))
                        .placeholder(R.drawable.ic_documents).into(viewHolder.getIcon())
                }
                2 -> viewHolder.getIcon()
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            holder.itemView.context,
                            R.drawable.ic_music
                        )
                    )
                3 -> {
                    viewHolder.getIcon()
                        .setImageDrawable(
                            AppCompatResources.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_documents
                            )
                        )
                }
            }

        }
    }

    /**
     * viewType 0 gets a divider row and every other value gets a file row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == 0) {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_duplicatefiledivider, parent, false)
            viewHolder = DividerViewHolder(itemView)
        } else {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_cacheapps, parent, false)
            viewHolder = DuplicateFileViewHolder(itemView)
        }

        return viewHolder
    }

    class DuplicateFileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView: View = view
        private val icon: AppCompatImageView = view.findViewById(R.id.ivItemIcon)
        private val name: AppCompatTextView = rootView.findViewById(R.id.tvItemName)
        private val size: AppCompatTextView = rootView.findViewById(R.id.tvItemSize)
        private val container: ConstraintLayout = rootView.findViewById(R.id.clItemParent)
        private val checkBox: AppCompatCheckBox = rootView.findViewById(R.id.cbDeleteSelection)

        fun getIcon() = icon
        fun getName() = name
        fun getSize() = size
        fun getRootView() = rootView
    }

    /**
     * Holds no views to bind, since onBindViewHolder skips divider rows.
     */
    class DividerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView: View = view
    }
}
