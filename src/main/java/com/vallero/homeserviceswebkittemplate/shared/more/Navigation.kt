package com.vallero.homeserviceswebkittemplate.shared.more

/** A step through a web view's history. */
enum class Navigation { Backward, Forward }
