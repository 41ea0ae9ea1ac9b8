/*
 * Shows one list of duplicate files and keeps a shared selection tally in step as rows are
 * checked. With no items it reveals an empty-state animation and message. Otherwise it binds a
 * DuplicateFileAdapter that is given this fragment, so taps arrive at onItemChecked. Each tap
 * flips the item's isSelected flag and adjusts CleanerState.junkCount and scannedBytes, which the
 * host DuplicateInitialActivity shows as a size label and as filled or cleared delete progress.
 */
package duplicates.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lorronia.phonecleaner.R
import com.lorronia.phonecleaner.activities.DuplicateInitialActivity
import com.lorronia.phonecleaner.datalayers.models.FilesModel
import adapters.DuplicateFileAdapter
import app.contract.ItemCheckListener
import app.util.CleanerState
import app.util.formatFileSize
import com.lorronia.phonecleaner.R.id as ViewIds

class DuplicateFilesFragment(private val lstDuplicateItem: List<FilesModel> = emptyList()) : Fragment(), ItemCheckListener {

    /**
     * Initialised only when the list is non-empty; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var duplicateFileShowAdapter: DuplicateFileAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_duplicate_item_show, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Empty list: only the animation and message are made visible, and the RecyclerView gets
        // no adapter.
        if (lstDuplicateItem.isEmpty()) {
            requireView().findViewById<LottieAnimationView>(ViewIds.lavEmpty).visibility = View.VISIBLE
            requireView().findViewById<LottieAnimationView>(ViewIds.lavEmpty)
                .setAnimation(getString(R.string.empty))
            requireView().findViewById<LottieAnimationView>(ViewIds.lavEmpty).playAnimation()
            requireView().findViewById<AppCompatTextView>(ViewIds.tvNoFilesYet).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(ViewIds.rvDuplicateFiles).visibility = View.VISIBLE
            duplicateFileShowAdapter = DuplicateFileAdapter(lstDuplicateItem, this)
            requireView().findViewById<RecyclerView>(ViewIds.rvDuplicateFiles).adapter = duplicateFileShowAdapter
        }
    }

    override fun onItemChecked(position: Int, cbDeleteSelection: AppCompatCheckBox) {
        // The adapter holds this same list, so the flipped flag is what the rebound row shows.
        lstDuplicateItem[position].isSelected = !lstDuplicateItem[position].isSelected
        cbDeleteSelection.isChecked = lstDuplicateItem[position].isSelected
        duplicateFileShowAdapter.notifyItemChanged(position)
        // Totals move with the flag: selecting a 2048-byte file adds 1 to junkCount and 2048 to
        // scannedBytes, and deselecting it subtracts both.
        if (lstDuplicateItem[position].isSelected) {
            CleanerState.junkCount += 1
            CleanerState.scannedBytes += lstDuplicateItem[position].size.toLong()
        } else {
            CleanerState.scannedBytes -= lstDuplicateItem[position].size.toLong()
            CleanerState.junkCount -= 1
        }
        // The cast throws ClassCastException if any other activity hosts this fragment.
        val mContext = context as DuplicateInitialActivity
        mContext.findViewById<AppCompatTextView>(ViewIds.tvProgressText).text = getString(
            R.string.duplicate_delete,
            "(" + formatFileSize(CleanerState.scannedBytes) + ")",
        )
        // A count of zero clears the delete progress; any other count fills it.
        if (CleanerState.junkCount == 0) {
            mContext.clearDeleteProgress()
        } else {
            mContext.fillDeleteProgress()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
