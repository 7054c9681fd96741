package com.vallero.homeserviceswebkittemplate.managers

import android.app.AlertDialog
import android.net.Uri
import android.view.ViewGroup
import com.branotor.cloud.cdn.GCPAssetManager
import com.branotor.cloud.cdn.VCAdapterSQLite
import com.mxt.mxt_ecomm_shared_android.views.LoadingView
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.vallero.homeserviceswebkittemplate.shared.receivers.DeepLinkReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.visualizer.VisualizerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Cloud
import testing.Screens
import testing.TestServer

/** Job 17: a catalog link (from the web page, a deep link, a QR result) opens the product in AR. */
@RunWith(RobolectricTestRunner::class)
class ARManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.start()
        // each test's app starts without a catalog session
        ARManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun link(query: String) = Uri.parse("https://${AppConfig.get().catalogHost}/ar/product?$query")

    /** What the visualizer was started with: its product's and variants' skus. */
    private fun opened(): Pair<String?, List<String>> = Screens.started().let {
        assertEquals(VisualizerActivity::class.java.name, it.component?.className)
        val info = it.getSerializableExtra("vcProductInfo") as VisualizerProductInformation
        info.product?.sku to info.variants.map { variant -> variant.sku }
    }

    @Test
    fun aLinkOpensTheVisualizerAfterTheCatalogSessionWithTheProductFoundBySkuAndItsVariants() {
        Screens.installArCore()
        val screen = Screens.screen()
        // the web page's catalog link, before the catalog session: the session starts, then the product opens
        ARManager.handleDeepLink(screen, link("pid=W100&sku=CH-WAL"), ARLaunchType.PDP)
        assertEquals("CH-WAL" to listOf("CH-OAK", "CH-WAL"), opened())
        // a QR result once the session is up
        ARManager.handleDeepLink(screen, link("pid=W300&sku=CU-BLU"), ARLaunchType.Deeplink)
        assertEquals("CU-BLU" to listOf("CU-GRY", "CU-BLU"), opened())
        // a link without a path
        ARManager.handleDeepLink(screen, Uri.parse("https://${AppConfig.get().catalogHost}?pid=W100&sku=CH-OAK"), ARLaunchType.Deeplink)
        assertEquals("CH-OAK" to listOf("CH-OAK", "CH-WAL"), opened())
    }

    @Test
    fun theQueryIsReadByPositionAnUnknownSkuFallsBackToTheIdsFirstVariantAndAllOpensTheCatalog() {
        Screens.installArCore()
        val screen = Screens.screen()
        // names are not read: the first value is the product id, the second the sku (here unknown)
        ARManager.handleDeepLink(screen, link("sku=W300&pid=NO-SUCH"), ARLaunchType.Deeplink)
        assertEquals("CU-GRY" to listOf("CU-GRY", "CU-BLU"), opened())
        // with one parameter the last request stands
        ARManager.handleDeepLink(screen, link("sku=CH-OAK"), ARLaunchType.Deeplink)
        assertEquals("CU-GRY" to listOf("CU-GRY", "CU-BLU"), opened())

        val urls = mutableListOf<String?>()
        object : DeepLinkReceiver() {
            override fun onUrlSelected(url: String?) { urls += url }
            override fun onRefresh() {}
        }.register(app)
        ARManager.handleDeepLink(screen, Uri.parse("https://${AppConfig.get().catalogHost}/ar/all"), ARLaunchType.Deeplink)
        Cloud.awaitMain { urls.firstOrNull() }
        assertEquals(listOf(AppConfig.get().startUrl), urls)
    }

    @Test
    fun anOutdatedARCoreAsksForTheUpdateInsteadOfOpening() {
        Screens.installArCore(versionCode = 1)
        val screen = Screens.screen()
        ARManager.handleDeepLink(screen, link("pid=W100&sku=CH-OAK"), ARLaunchType.Deeplink)
        val dialog = Cloud.awaitMain { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals("Update Required", shadowOf(dialog).title)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutARCoreALinkSaysUnsupportedInsteadOfLoadingOnAndOn() {
        ARManager.handleDeepLink(Screens.screen(), link("pid=W100&sku=CH-OAK"), ARLaunchType.Deeplink)
        val dialog = Cloud.awaitMain { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals("Unsupported", shadowOf(dialog).title)
    }

    @Test
    fun aFailedCatalogSessionStopsLoadingAndTheNextLinkStartsAnother() {
        Screens.installArCore()
        val screen = Screens.screen()
        val content = screen.findViewById<ViewGroup>(android.R.id.content)
        val keys = TestServer.server.data.resolve("cloud/keys.json").toFile()
        val known = keys.readText()
        // the discovery doesn't answer for the app's key: the session fails
        keys.writeText("{}")
        try {
            ARManager.handleDeepLink(screen, link("pid=W100&sku=CH-WAL"), ARLaunchType.PDP)
            Cloud.awaitMain { content.takeIf { (0 until it.childCount).none { i -> it.getChildAt(i) is LoadingView } } }
        } finally {
            keys.writeText(known)
        }
        ARManager.handleDeepLink(screen, link("pid=W100&sku=CH-WAL"), ARLaunchType.PDP)
        assertEquals("CH-WAL" to listOf("CH-OAK", "CH-WAL"), opened())
    }

    /** Waits until the catalog of this version is registered (the SDK ignores a registration while one runs). */
    private fun registered(version: String) =
        Cloud.awaitMain { GCPAssetManager.gcp_catalogversion.takeIf { it == version && !VCAdapterSQLite.getInstance().downloading } }

    @Test
    fun theCatalogToggleRegistersTheChosenCatalogAtOnce() {
        val screen = Screens.screen()
        GCPAssetManager.ResetGCPData()
        ARManager.startCatalogSession(screen)
        // the stand-in's manifest: active catalog 3, latest 4
        registered("3")
        ARManager.toggleCatalog(screen)
        assertFalse(ARManager.isUsingActiveCatalog())
        registered("4")
        ARManager.toggleCatalog(screen)
        registered("3")
    }
}
