// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): how a message came.
package com.mxt.mxt_ecomm_shared_android.models.request

enum class MessageType { Push, Inbox }
