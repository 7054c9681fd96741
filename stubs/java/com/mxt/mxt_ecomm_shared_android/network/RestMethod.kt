// Stand-in for the app maker's shared library (com.mxt.mxt_ecomm_shared_android, not available): the HTTP methods the app sends.
package com.mxt.mxt_ecomm_shared_android.network

enum class RestMethod { GET, POST }
