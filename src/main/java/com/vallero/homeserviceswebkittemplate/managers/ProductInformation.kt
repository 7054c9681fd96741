/*
 * Holds a product's id and SKU, either of which may be null, with its AR launch type.
 */
package com.vallero.homeserviceswebkittemplate.managers

import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType

internal data class ProductInformation(
    val productId: String?,
    val sku: String?,
    val launchType: ARLaunchType
)
