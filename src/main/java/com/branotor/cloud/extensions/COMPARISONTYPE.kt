package com.branotor.cloud.extensions

/**
 * How a configuration instruction's step type or MAC name is matched against an assembly step's
 * (always ignoring case).
 */
enum class COMPARISONTYPE {
    EXACT,
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH
}
