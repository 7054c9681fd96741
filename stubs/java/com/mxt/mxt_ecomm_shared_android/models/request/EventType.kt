// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): what happened to a message.
package com.mxt.mxt_ecomm_shared_android.models.request

enum class EventType { Delivered, Read }
