package com.vallero.homeserviceswebkittemplate.shared.enums

/** Where a product opened in AR came from. */
enum class ARLaunchType { Deeplink, Message, PDP, Unknown }
