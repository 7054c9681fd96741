/*
 * AlertDialog builder whose show() tints the dialog's buttons with the accent colour from
 * AppConfig.
 */
package utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.vallero.homeserviceswebkittemplate.config.AppConfig

class TintedAlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    override fun show(): AlertDialog {
        // Tinting runs after super.show() because the dialog's buttons exist only once it is
        // shown.
        return super.show().apply {
            applyButtonColor()
        }
    }
}

/** Tints the shown dialog's buttons with the configured accent colour. */
fun AlertDialog.applyButtonColor() {
    // Buttons the dialog does not have return null and are skipped.
    listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        .forEach { getButton(it)?.setTextColor(AppConfig.get().accentColor) }
}
