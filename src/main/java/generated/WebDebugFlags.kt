package generated

import com.afw.retail.BuildConfig

object WebDebugFlags {
    /** Web contents debugging is on in debug builds. */
    const val EnableWebDebugging = BuildConfig.DEBUG
}
