package utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue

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

/** Tints the shown dialog's buttons with the theme's accent colour. */
fun AlertDialog.applyButtonColor() {
    val accent = TypedValue()
    if (!context.theme.resolveAttribute(android.R.attr.colorAccent, accent, true)) return
    listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        .forEach { getButton(it)?.setTextColor(accent.data) }
}
