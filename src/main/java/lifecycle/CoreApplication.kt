package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * An Application that knows its current activity (the one last created, started or resumed, until it
 * is destroyed) and tells when the app comes to the foreground (its first activity starts) and goes
 * to the background (its last one stops). A configuration change, which stops and starts the
 * activity again, is neither.
 */
abstract class CoreApplication : Application() {
    private var current: WeakReference<Activity>? = null
    private var started = 0
    private var changingConfigurations = false

    val currentActivity: Activity?
        get() = current?.get()

    abstract fun onAppForegrounded()

    abstract fun onAppBackgrounded()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = setCurrent(activity)
            override fun onActivityStarted(activity: Activity) {
                setCurrent(activity)
                if (started++ == 0 && !changingConfigurations) onAppForegrounded()
                changingConfigurations = false
            }
            override fun onActivityResumed(activity: Activity) = setCurrent(activity)
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                changingConfigurations = activity.isChangingConfigurations
                if (--started == 0 && !changingConfigurations) onAppBackgrounded()
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity === activity) current = null
            }
        })
    }

    private fun setCurrent(activity: Activity) {
        current = WeakReference(activity)
    }
}
