/*
 * Shows a one-time QR scanning tutorial screen whose only control, the call-to-action card, closes
 * it. launchOnFirstRun decides whether to open it by reading a "viewedQRTutorial" flag in the
 * "templatePreferences" file, and sets that flag before starting the activity.
 */
package com.vallero.homeserviceswebkittemplate.shared.tutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class QRTutorialActivity : PermissionBaseActivity() {

    private fun onCloseClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_tutorial)
        findViewById<CardView>(ViewIds.ctaCard).setOnClickListener(::onCloseClick)
    }

    companion object {
        /** Shows the QR tutorial over the scanner on the scanner's first run only. */
        fun launchOnFirstRun(context: Context) {
            val preferences = context.getSharedPreferences("templatePreferences", Context.MODE_PRIVATE)
            if (preferences.getBoolean("viewedQRTutorial", false)) return
            // The flag is set before the start call, so a second call already sees true and
            // returns early. apply() writes to disk in the background but updates the in-memory
            // value at once.
            preferences.edit().putBoolean("viewedQRTutorial", true).apply()
            context.startActivity(Intent(context, QRTutorialActivity::class.java))
        }
    }

}
