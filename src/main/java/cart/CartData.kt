package cart

/** What the cart request needs: the site's product id, and the item id that analytics report. */
interface CartData {
    val productId: String?
    val itemId: String?
}

/** A product placed in the visualizer: its web id is the site's product id, its sku the item id. */
class CartItem : CartData {
    var webId: String? = null
    var sku: String? = null
    override val productId get() = webId
    override val itemId get() = sku
}
