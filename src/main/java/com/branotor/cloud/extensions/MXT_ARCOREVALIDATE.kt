package com.branotor.cloud.extensions

/** ARCoreManager's availability verdict: not yet checked, unsupported, or available. */
enum class MXT_ARCOREVALIDATE { UNKNOWN, ERRORVALIDATING, VALIDATED }
