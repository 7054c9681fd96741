package testing

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host as the visualizer's screens need it, and a screen to start them from. */
object Screens {
    private val app get() = RuntimeEnvironment.getApplication()

    /** ARCore's package on the host (what ArCoreApk reads here, without a Play Store); the manifest asks for 261960000. */
    fun installArCore(versionCode: Int = 261960000) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.google.ar.core"
        this.versionCode = versionCode
        applicationInfo = ApplicationInfo().apply { packageName = "com.google.ar.core" }
    })

    /** A resumed app screen (the app's screens ask for permissions as PermissionBaseActivity does), the camera allowed. */
    fun screen(): PermissionBaseActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return open(PermissionBaseActivity::class.java)
    }

    /** Starts the screen as the app would (created, started, resumed). */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The next activity the app starts. */
    fun started(): Intent = Cloud.awaitMain { shadowOf(app).nextStartedActivity }

    /**
     * The chooser's callback sent as the chooser sends it, with the app the user picked filled in:
     * the share event it logs.
     */
    fun chooseShareTarget(chooser: Intent): Bundle {
        val analytics = Mockito.mock(FirebaseAnalytics::class.java)
        Mockito.mockStatic(FirebaseAnalytics::class.java).use {
            it.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(analytics)
            // SDK 35's chooser keeps the callback under its result key (under the older key without that flag)
            val callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)
                ?: chooser.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER)!!
            callback.sendIntent(app, 0,
                Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose")), null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val bundle = ArgumentCaptor.forClass(Bundle::class.java)
        Mockito.verify(analytics).logEvent(Mockito.eq(FirebaseAnalytics.Event.SHARE), bundle.capture())
        return bundle.value
    }
}
