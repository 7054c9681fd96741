package testing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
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
}
