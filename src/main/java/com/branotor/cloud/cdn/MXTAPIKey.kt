package com.branotor.cloud.cdn

import android.content.Context
import com.branotor.cloud.R
import java.util.Objects

class MXTAPIKey {
    var APIKey = ""
    var clientID = ""
    var clientAppID = ""
    internal var prodEndpoints = true
    var activeData = true
    var useARCat = true
    // Selects the prod discovery service when true, the dev one otherwise
    var ProdVsDevDiscovery = true

    /**
     * The Context is used only to read the string resource chosen by ProdVsDevDiscovery.
     */
    internal fun discoveryServiceCompare(context: Context): String {
        return if (ProdVsDevDiscovery) {
            context.resources.getString(R.string.prod_discovery_service)
        } else {
            context.resources.getString(R.string.dev_discovery_service)
        }
    }

    /**
     * Only these five fields count, so keys differing just in useARCat or ProdVsDevDiscovery
     * compare equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null)
            return false
        val compareKey = obj as MXTAPIKey
        return (compareKey.APIKey == APIKey
                && compareKey.clientID == clientID
                && compareKey.clientAppID == clientAppID
                && compareKey.prodEndpoints == prodEndpoints
                && compareKey.activeData == activeData)
    }

    // The same five fields as equals, so equal keys hash alike.
    override fun hashCode(): Int {
        return Objects.hash(APIKey, clientID, clientAppID, prodEndpoints, activeData)
    }
}
