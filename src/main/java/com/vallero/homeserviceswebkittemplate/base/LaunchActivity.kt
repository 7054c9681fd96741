package com.vallero.homeserviceswebkittemplate.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.constraintlayout.widget.ConstraintLayout

import com.afw.retail.R
import com.branotor.cloud.logging.MXTLogging

import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class LaunchActivity : PermissionBaseActivity() {
    /**
     * Main starts only when the delay has elapsed and the activity is in the foreground. Whichever
     * of these comes last triggers the start.
     */
    private var paused = false
    private var delayElapsed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check to make sure this activity is not being improperly opened
        // multiple times from the launcher.
        if (!isTaskRoot &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intent.action != null &&
                intent.action?.startsWith(Intent.ACTION_MAIN) == true) {

            // We are already in a task, and somehow we have been launched
            // from the launcher icon again, so close this new activity.
            MXTLogging.WrappedLogPrintln("ON CREATE CLOSING EXTRA MAIN ACTIVITY")

            finish()
            // Returning here skips the layout and the timer, so the duplicate never launches main.
            return
        }

        setContentView(R.layout.activity_launch)
        findViewById<ConstraintLayout>(ViewIds.launchLayout).run {
            setBackgroundColor(AppConfig.get().backgroundColor)
        }

        // Handler() binds to this thread's looper. This is the main thread here, so the callback
        // runs on the UI thread.
        Handler().postDelayed({
            delayElapsed = true
            startMainIfReady()
        }, 2000)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
        startMainIfReady()
    }

    private fun startMainIfReady() {
        if (delayElapsed && !paused) {
            // Extras and the deep link URI are copied so MainActivity can handle the original
            // launch request.
            val intent = Intent(this, MainActivity::class.java).putExtras(getIntent())
            getIntent().extras?.run {
                intent.putExtras(this)
            }
            // Copy the deep link URI into the MainActivity intent
            val deepLinkUri = getIntent().data
            if (deepLinkUri != null) {
                intent.data = deepLinkUri
            }
            startActivity(intent)
            // Finishing removes the splash screen, so Back does not return to it.
            finish()
        }
    }
}
