package com.vallero.homeserviceswebkittemplate.base

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.FirebaseApp
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.vallero.homeserviceswebkittemplate.shared.receivers.ReceiverRegistry
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs tests on Test<AppName> when it exists: the manifest's application, after what
 * its providers (FirebaseInitProvider, MlKitInitProvider, androidx.startup's WorkManager start) do on a device, since
 * Robolectric creates no content providers. WorkManager gets a fresh in-memory instance per test, and its
 * constraint trackers (a process-wide singleton) watch this test's app.
 * This host has no Play Store: ARCore's install service can't be bound (ArCoreApk then answers
 * from the installed ARCore package, or UNKNOWN_ERROR without one). Each test's app is a new
 * process: the app's receivers start empty (Robolectric keeps statics, and earlier tests' screens, from test to test).
 */
class TestWebkitApplication : WebkitApplication() {
    override fun onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE")
        FirebaseApp.initializeApp(this)
        MlKitContext.initializeIfNeeded(this)
        val config = Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(this, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        ReceiverRegistry::class.java.declaredFields.filter { List::class.java.isAssignableFrom(it.type) }
            .forEach { (it.apply { isAccessible = true }.get(null) as MutableList<*>).clear() }
        super.onCreate()
    }
}
