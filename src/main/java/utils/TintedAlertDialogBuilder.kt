package utils

import android.app.AlertDialog
import android.content.Context

class TintedAlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    /**
     * The dialog buttons exist only once the dialog is shown, so the tint goes on the returned
     * dialog.
     */
    override fun show(): AlertDialog {
        return super.show().apply {
            applyButtonColor()
        }
    }
}
