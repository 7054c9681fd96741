package com.branotor.cloud.extensions

/** The outcome of the ARCore availability check: not checked yet, available, or unsupported. */
enum class MXT_ARCOREVALIDATE {
    UNKNOWN,
    VALIDATED,
    ERRORVALIDATING
}
