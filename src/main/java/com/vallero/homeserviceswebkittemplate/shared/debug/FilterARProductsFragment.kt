/*
 * Shows an alert dialog for editing the product filters stored in DebugARProductsManager and
 * writes them back on Finish. newInstance stores the close listener as a serializable argument,
 * and onCreate reads it back. onCreateDialog builds the dialog around a view preloaded from the
 * manager's current filter values. On Finish, applyFilters converts the inputs and passes them to
 * setFilters, together with a callback that notifies the close listener; Cancel only dismisses the
 * dialog.
 */
package com.vallero.homeserviceswebkittemplate.shared.debug

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.afw.retail.R

class FilterARProductsFragment: DialogFragment() {
    companion object {
        /**
         * Spinner choices. "Any" has no digits, so applyFilters turns it into -1, which is also
         * the value inflateView treats as no filter.
         */
        private val stateOptions = listOf("Any", "1", "2")
        private val attributeOptions = listOf("Any", "0", "1", "2", "3", "4", "5", "6")
        fun newInstance(onClose: FilterProductsDialogClosedListener): FilterARProductsFragment {
            return FilterARProductsFragment().apply {
                this.arguments = Bundle().apply {
                    // The listener travels in the arguments bundle, so it must be Serializable,
                    // and it is read back in onCreate.
                    putSerializable("onClose", onClose)
                }
            }
        }
    }

    private lateinit var pidInput: AppCompatEditText
    private lateinit var skuInput: AppCompatEditText
    private lateinit var stateSpinner: Spinner
    private lateinit var attributeSpinner: Spinner
    private lateinit var missingAttributesCheckBox: CheckBox
    /**
     * Stays null if the arguments held no listener of this type, in which case closing the dialog
     * notifies nobody.
     */
    private var closeListener: FilterProductsDialogClosedListener? = null

    private fun inflateView(): View {
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_filter_ar_products, null)
        val manager = DebugARProductsManager

        pidInput = view.findViewById<AppCompatEditText>(R.id.filterPID).apply { setText(manager.filterPid) }
        skuInput = view.findViewById<AppCompatEditText>(R.id.filterSKU).apply { setText(manager.filterSku) }
        stateSpinner = view.findViewById<Spinner>(R.id.filterState).apply {
            adapter = ArrayAdapter(view.context, android.R.layout.simple_dropdown_item_1line, stateOptions.toTypedArray())
            if (manager.filterState != -1)
                // Maps the stored state to its option index. A state of -1, or one not in
                // stateOptions such as 5, selects index 0, "Any".
                setSelection(stateOptions.indexOfFirst { it == manager.filterState.toString() }.let { if (it == -1) 0 else it })
            else
                setSelection(0)
        }
        attributeSpinner = view.findViewById<Spinner>(R.id.filterAttributes).apply {
            adapter = ArrayAdapter(view.context, android.R.layout.simple_dropdown_item_1line, attributeOptions.toTypedArray())
            setSelection(
                if (DebugARProductsManager.filterAttributes != -1)
                    attributeOptions.indexOfFirst { it == manager.filterAttributes.toString() }.let { if (it == -1) 0 else it }
                else 0
            )
        }
        missingAttributesCheckBox = view.findViewById<CheckBox>(R.id.filterOnlyMissingAttributesCheckBox).apply { setChecked(manager.filterOnlyMissingAttributes) }

        return view
    }

    private fun applyFilters() {
        // Strips non-digits from the chosen option and parses the rest. "2" gives 2, while "Any"
        // becomes an empty string, toIntOrNull returns null and the result is -1.
        val state = ("[^0-9]".toRegex().replace(stateOptions[stateSpinner.selectedItemPosition], "")).toIntOrNull() ?: -1
        val attributeCount = ("[^0-9]".toRegex().replace(attributeOptions[attributeSpinner.selectedItemPosition], "")).toIntOrNull() ?: -1


        // Blank PID or SKU text is passed as null. The trailing callback goes to setFilters, which
        // decides when the close listener runs.
        DebugARProductsManager.setFilters(
            pidInput.text.toString().ifBlank { null },
            skuInput.text.toString().ifBlank { null },
            state,
            attributeCount,
            missingAttributesCheckBox.isChecked
        ) {
            closeListener?.onClose()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle("Filter Products")
            .setView(
                inflateView()
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Finish") { _, _ -> applyFilters() }
            .create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        closeListener = arguments?.getSerializable("onClose") as? FilterProductsDialogClosedListener
    }
}
