/*
 * Application subclass that sets up app-wide services once per process start. onCreate stores the
 * instance, loads the release config and feature flags, and shows loading. It then runs setup only
 * in the main process: WebView debugging, analytics, the cookie handler, AppServices, geofencing,
 * messaging, the notification channel and the ARCore check. Adjust is set up in every process.
 * Whether this is the main process is worked out once and cached. The foreground and background
 * callbacks compare the location setting saved at the last backgrounding with the current one to
 * decide when to schedule periodic location fetches.
 */
package com.vallero.homeserviceswebkittemplate.base

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.google.ar.core.ArCoreApk
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.managers.FeaturesManager
import com.vallero.homeserviceswebkittemplate.managers.GeofenceManager
import com.vallero.homeserviceswebkittemplate.managers.InboxManager
import com.vallero.homeserviceswebkittemplate.managers.LoadingManager
import com.vallero.homeserviceswebkittemplate.managers.loadReleaseConfig
import com.vallero.homeserviceswebkittemplate.shared.geofence.LocationWorker

import lifecycle.CoreApplication

import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices

import com.afw.retail.BuildConfig

import utils.isLocationEnabled

import java.net.CookieHandler
import java.net.CookieManager

open class WebkitApplication : CoreApplication() {
    companion object {
        /**
         * Assigned at the start of onCreate, so reading it before the application has been created
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance: WebkitApplication
            private set
    }

    private var locationEnabled = false

    /**
     * Computed on the first isMainProcess() call and cached after that. If the ActivityManager is
     * unavailable, the result is false.
     */
    private val _isMainProcess by lazy {
        // the name of the main process is defined by the app package name
        val mainProcessName = packageName
        val myPid = android.os.Process.myPid()

        // determine if the running process is the main process or not
        (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let {
            // Finds this process's entry by pid and compares its name with the package name. For
            // example, a process named "<package>:remote" gives false. If no entry matches, the
            // null name also gives false.
            it.runningAppProcesses
                .find { process -> process.pid == myPid }
                ?.processName == mainProcessName
        } ?: false
    }

    override fun onCreate() {
        super.onCreate()

        instance = this

        // Config and feature flags are loaded before the FeaturesManager checks further down read
        // them.
        AppConfig.loadReleaseConfig(this)

        FeaturesManager.loadFeatureFlags(this)

        LoadingManager.show(this)

        // Only run the following setup from the main process
        if (isMainProcess()) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
            FirebaseAnalytics.getInstance(this).logEvent("app_open", Bundle())
            // Gives java.net HTTP connections an in-memory cookie store with the default accept
            // policy.
            CookieHandler.setDefault(CookieManager())

            // attach() is called before start().
            AppServices.attach(this)
            AppServices.start()

            // Start geofencing if it is enabled
            if (FeaturesManager.isGeofenceEnabled)
                GeofenceManager.init(this)

            // If messaging is included, make sure that gets initialized
            if (FeaturesManager.isMessagingEnabled) {
                InboxManager.initialize(this)
                InboxManager.fetch()
            }

            // If we have messaging or geofencing, then we have a notification channel
            if (FeaturesManager.isMessagingEnabled || FeaturesManager.isGeofenceEnabled) {
                // A single channel with id "default" is created, and only when messaging or
                // geofencing is on.
                createNotificationChannel()
            }

            // check ARCore support
            ArCoreApk.getInstance().checkAvailability(this)
        }

        // This runs outside the main-process check, so every process of the app initialises Adjust
        // and registers the callbacks.
        val config = AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", "production")
        Adjust.onCreate(config)
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    fun isMainProcess(): Boolean {
        return this._isMainProcess
    }

    override fun onAppForegrounded() {
        // Scheduling happens only when location is on now, this is the main process, and location
        // was off at the last backgrounding. locationEnabled starts as false, so the first
        // foreground with location on schedules. Example: off at background, then on at
        // foreground, schedules; on and on does not.
        var locEnabled = isLocationEnabled() && isMainProcess()
        if (locEnabled && locationEnabled != locEnabled) {
            LocationWorker.schedulePeriodicFetch()
        }

        if (isMainProcess()) {
            FirebaseAnalytics.getInstance(this).logEvent("app_foreground", Bundle())
        }
    }

    override fun onAppBackgrounded() {
        // save the state of the location setting when app is put in background
        locationEnabled = isLocationEnabled()
        if (isMainProcess()) {
            FirebaseAnalytics.getInstance(this).logEvent("app_backgrounded", Bundle())
        }
    }

    /**
     * The runtime SDK check below makes this a no-op before API 26, where NotificationChannel does
     * not exist.
     */
    @TargetApi(26)
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = "All Notifications"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("default", name, importance)
            mChannel.description = "This channel is the global channel for all push notifications."
            // Register the channel with the system
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.run {
                createNotificationChannel(mChannel)
            }
        }
    }

    override fun onTerminate() {
        LoadingManager.hide(this)

        super.onTerminate()
    }

    /**
     * Forwards only activity resume and pause to Adjust; the other lifecycle callbacks are
     * intentionally empty.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
