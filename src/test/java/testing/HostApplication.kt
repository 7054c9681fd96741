package testing

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext

/**
 * Robolectric creates no content providers, so this does what FirebaseInitProvider and MlKitInitProvider
 * (declared in the manifest) do on a device before the Application starts. Used until WebkitApplication is built.
 */
class HostApplication : Application() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        MlKitContext.initializeIfNeeded(this)
        super.onCreate()
    }
}
