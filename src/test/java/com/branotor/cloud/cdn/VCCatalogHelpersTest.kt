/*
 * Looks products up in the registered catalog by SKU or web ID, and reads rows directly through
 * VCAdapterSQLite. The one key from Cloud.key() is registered before each test and passed to every
 * lookup.
 */
package com.branotor.cloud.cdn

import com.branotor.cloud.product.MXTProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Cloud

@RunWith(RobolectricTestRunner::class)
class VCCatalogHelpersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val key = Cloud.key()

    @Before
    fun register() {
        assertEquals(100, Cloud.register(key))
    }

    @Test
    fun productsAreFoundBySkuOrClientProductIdAndTheirVariantsListed() {
        val bySku = MXTProduct().apply { sku = "CH-WAL" }
        assertTrue(MXTProductInCatalog(app, bySku, key))
        // A match writes the catalog's product ID into the object that was passed in.
        assertEquals("P101", bySku.mxtProductID)
        val byWebId = MXTProduct().apply { webID = "W300" }
        assertTrue(MXTProductInCatalog(app, byWebId, key))
        assertEquals("P300", byWebId.mxtProductID)
        assertFalse(MXTProductInCatalog(app, MXTProduct().apply { sku = "NO-SUCH" }, key))

        // P101 is the product found by CH-WAL above, so the variants of CH-OAK include a different
        // SKU.
        assertEquals(listOf("P100", "P101"), AllMXTProductVariants(app, MXTProduct().apply { sku = "CH-OAK" }, key).map { it.mxtProductID })
    }

    @Test
    fun rowValuesTakeTheirColumnTypesAndAClosedCatalogAnswersNothing() {
        val adapter = VCAdapterSQLite.getNewAdapter(app, "", "", "", key)
        assertEquals(0, adapter.openConnection())
        val lamp = adapter.createQueryBuilder("SELECT * FROM product WHERE client_product_id=?;")
        lamp.addStringBinding("W200")
        val product = adapter.getProductsFromBuilder(lamp).single().dataProduct
        // From the row's column types, price comes back as a Float and buyable as a Boolean.
        assertEquals(129f, product.price)
        assertFalse(product.buyable)
        adapter.cleanup()
        // After cleanup, the same builder yields an empty list rather than throwing.
        assertEquals(0, adapter.getProductsFromBuilder(lamp).size)
    }
}
