/*
 * Loads products through MXTProductManager against the registered test catalog and checks what
 * ends up in the binary, mesh, texture and renderer caches. Every test first registers through
 * Cloud.register, which must return 100. load() turns the completion-handler API into a plain
 * return value by waiting inside runBlocking.
 */
package com.branotor.cloud.assets

import com.branotor.cloud.interfaces.MXTCompletionHandler
import com.branotor.cloud.product.MXTProduct
import com.branotor.cloud.rendering.MXTMeshRenderer
import com.branotor.cloud.rendering.MXTTexture
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Cloud

@RunWith(RobolectricTestRunner::class)
class MXTProductManagerTest {
    @Before
    fun register() {
        assertEquals(100, Cloud.register())
    }

    private fun load(id: String): Any? {
        var result: Any? = null
        // runBlocking holds the test thread until the load call completes. result then holds the
        // product, the exception, or null if neither callback ran.
        runBlocking {
            MXTProductManager.LoadMXTProduct(MXTProduct().apply { mxtProductID = id }, object : MXTCompletionHandler<MXTProduct, Exception, Int> {
                override fun OnSuccess(success: MXTProduct) { result = success }
                override fun OnFailure(failure: Exception) { result = failure }
            })
        }
        return result
    }

    @Test
    fun productLoadsWithItsSelectedAssemblyMeshAndTextures() {
        val product = load("P100") as MXTProduct
        // the assembly selects P301 for the cushion step, over the step's default P300
        assertNotNull(MXTBinaryManager.GetMXTProductBinary("P301"))
        assertNull(MXTBinaryManager.GetMXTProductBinary("P300"))
        val mesh = MXTMeshManager.GetMXTMeshObject("assets-meshes-armchair.vc")!!
        assertEquals(24 * 3, mesh.subMeshes[0][0].vertices.size)
        assertEquals(36, mesh.subMeshes[0][0].triangles[0].size)
        assertNotNull(MXTTexture.GetMXTTexture("assets-textures-oak_512.png")!!.Image)
        assertNotNull(MXTTexture.GetMXTTexture("assets-textures-blue_512.png"))

        // Caching P100 also marks its selected part P301 as cached and leaves a renderer for the
        // cushion mesh in the renderer cache.
        assertTrue(MXTProductManager.CacheMXTProductData("P100", product))
        assertTrue(MXTProductManager.isProductCached("P301"))
        assertEquals(6 * 4, MXTMeshRenderer.GetCachedMeshRenderer("assets-meshes-cushion.vc")!!.model[0][0].vertexCount)
    }

    @Test
    fun aConfiguredLoadDuringAPlainOneOfTheSameProductAnswersEachWithItsOwnProduct() {
        // Both maps are cleared, so neither load can be answered from what an earlier test cached.
        MXTProductManager.ClearMXTProductMaps()
        val plain = MXTProduct().apply { mxtProductID = "P100" }
        // An instruction with no product ID keeps the assembly's own selection
        val configured = MXTProduct().apply { mxtProductID = "P100"; configurationData = mutableListOf(MXTProduct()) }
        val results = HashMap<MXTProduct, Any>()
        runBlocking {
            // The configured load starts while the plain one waits on its first download
            for (product in listOf(plain, configured)) launch {
                MXTProductManager.LoadMXTProduct(product, object : MXTCompletionHandler<MXTProduct, Exception, Int> {
                    override fun OnSuccess(success: MXTProduct) { results[product] = success }
                    override fun OnFailure(failure: Exception) { results[product] = failure }
                })
            }
        }
        // assertSame checks identity: each handler must get back the very object it passed in, not
        // the other load's product.
        assertSame(plain, results[plain])
        assertSame(configured, results[configured])
    }

    @Test
    fun missingProductFails() {
        // P999 is not in the catalog, so the failure callback runs and load returns its exception.
        assertTrue(load("P999") is Exception)
    }
}
