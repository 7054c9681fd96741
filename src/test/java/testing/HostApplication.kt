package testing

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * Robolectric creates no content providers, so this does what FirebaseInitProvider (declared in the
 * manifest) does on a device before the Application starts. Used until WebkitApplication is built.
 */
class HostApplication : Application() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
