/*
 * Puts a debug screen behind a key dialog; the screen lets the user toggle the active AR catalog
 * and open an AR products list. showKeyDialog is the entry point. The typed text is checked only
 * when Continue is pressed, and a match starts DebugActivity. onCreate sets the switch from
 * ARManager's current state and then wires it to toggle that state.
 */
package com.vallero.homeserviceswebkittemplate.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.shared.debug.DebugARProductsActivity
import com.mxt.mxt_ecomm_shared_android.utils.MagneticUtils
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class DebugActivity : PermissionBaseActivity() {

    companion object {

        fun showKeyDialog(context: Context) {
            val input = EditText(context)
            input.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val padding = MagneticUtils.dpToPx(context, 8f).toInt()
            input.setPadding(padding, padding, padding, padding)


            AlertDialog.Builder(context)
                .setMessage("Enter key:")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue") { _, _ -> launchIfKeyMatches(input, context) }
                .show()
        }

        private fun launchIfKeyMatches(keyInput: EditText, context: Context) {
            // The match is exact and case-sensitive against a fixed string. Any other input,
            // including empty text, closes the dialog and does nothing.
            if (keyInput.text.toString() == "DEBUG_KEY_PLACEHOLDER")
                context.startActivity(Intent(context, DebugActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)

        findViewById<Switch>(ViewIds.catalogSwitch).run {
            // This is set before the listener is attached, so loading the initial state does not
            // itself call toggleCatalog.
            isChecked = ARManager.isUsingActiveCatalog()
            // The new checked value is ignored and the catalog is simply flipped. The switch stays
            // in step only because both start equal and each tap flips both once.
            setOnCheckedChangeListener { button, isChecked ->
                ARManager.toggleCatalog(this@DebugActivity)
            }
        }

        findViewById<View>(ViewIds.arProductsButton).setOnClickListener {
            DebugARProductsActivity.start(this)
        }
    }

}
