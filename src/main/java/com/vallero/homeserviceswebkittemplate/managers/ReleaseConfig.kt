package com.vallero.homeserviceswebkittemplate.managers

import android.content.Context
import com.vallero.homeserviceswebkittemplate.config.AppConfig

/**
 * Always loads AppConfig from this fixed file name, whichever accessor it is called on.
 */
fun AppConfig.RemoteConfigAccessor.loadReleaseConfig(context: Context) {
    AppConfig.load(context, "release_magnetic_configurations.json")
}
