/*
 * Hosts the main screen: a WebView fragment that shows the configured home URL, above a bar of
 * custom tab views for inbox, QR scan, share, AR products and a "More" screen. onCreate builds the
 * tabs, sorted by their order number, and then adds the fragment. onStart and onNewIntent pass the
 * current intent to handleIntent. handleIntent sends catalog-host links to ARManager and web links
 * to the main WebView or to a separate WebViewActivity, and it logs message events. It then clears
 * the intent's data and extras so that a later onStart does not handle them again. The three
 * listeners are registered only between onResume and onPause, and onResume uses
 * resumeRefreshPending and deferDeeplink to decide whether to open pending deep links.
 */
package com.vallero.homeserviceswebkittemplate.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.WebView

import androidx.core.app.ShareCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.afw.retail.R
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.vallero.homeserviceswebkittemplate.managers.ARManager
import com.vallero.homeserviceswebkittemplate.managers.FeaturesManager
import com.vallero.homeserviceswebkittemplate.managers.GeofenceManager
import com.vallero.homeserviceswebkittemplate.managers.InboxManager
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.vallero.homeserviceswebkittemplate.shared.geofence.LocationWorker
import com.vallero.homeserviceswebkittemplate.shared.inbox.InboxActivity
import com.vallero.homeserviceswebkittemplate.shared.models.PermissionRequest
import com.vallero.homeserviceswebkittemplate.shared.more.MoreActivity
import com.vallero.homeserviceswebkittemplate.shared.more.Navigation
import com.vallero.homeserviceswebkittemplate.shared.more.WebViewActivity
import com.vallero.homeserviceswebkittemplate.shared.more.WebkitFragment
import com.vallero.homeserviceswebkittemplate.shared.qrcode.ScanQRCodeActivity
import com.vallero.homeserviceswebkittemplate.shared.receivers.BadgeRefreshListener
import com.vallero.homeserviceswebkittemplate.shared.receivers.DeepLinkReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.InboxListener
import com.vallero.homeserviceswebkittemplate.shared.receivers.PermissionRequester
import com.vallero.homeserviceswebkittemplate.shared.receivers.ReceiverRegistry
import com.vallero.homeserviceswebkittemplate.shared.receivers.ShareReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.TabSelectListener
import com.vallero.homeserviceswebkittemplate.shared.receivers.UIReceiver
import com.vallero.homeserviceswebkittemplate.shared.tutorial.TutorialActivity
import com.branotor.cloud.analytics.MXTAnalyticsEventActionEnum
import com.branotor.cloud.fragment.MXT3DCloudFragment
import com.branotor.cloud.logging.MXTLogging
import com.mxt.mxt_ecomm_shared_android.models.request.EventType
import com.mxt.mxt_ecomm_shared_android.models.request.MessageType
import com.mxt.mxt_ecomm_shared_android.views.TabBarItemView

import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import tabbar.TabBarItem
import com.vallero.homeserviceswebkittemplate.shared.events.MessageEventBuilder
import com.vallero.homeserviceswebkittemplate.views.ViewIds

import java.net.URI

class MainActivity : PermissionBaseActivity() {

    /**
     * Set by inboxListener while the activity is resumed. The next onResume consumes it and opens
     * pending deep links, unless deferDeeplink is set.
     */
    private var resumeRefreshPending: Boolean = false
    /**
     * Set when handleIntent, called from onStart, has already posted a catalog deep link. It makes
     * the following onResume skip DeepLinkReceiver.openPending once. onResume always resets it.
     */
    private var deferDeeplink = false
    /**
     * Assigned in setupWebFragment from onCreate. The share tab action, handleIntent and
     * onBackPressed all read it, so they must not run before onCreate.
     */
    private lateinit var webViewFragment: WebkitFragment
    /**
     * Indexes must match TabLayout positions. Tabs are added to the layout in this list's sorted
     * order, and the selection listener looks up entries by tab position.
     */
    private val tabItems: MutableList<TabBarItemView> = mutableListOf()

    private val tabSelectListener = object : TabSelectListener {
        override fun onSelectTab(position: Int) {
            // Selecting through TabLayout fires the OnTabSelectedListener set up in onCreate,
            // which updates the matching tab view.
            findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(position)?.select()
        }
    }

    private val badgeRefreshListener = object : BadgeRefreshListener {
        override fun onRefresh() {
            updateInboxBadge()
        }
    }

    private val inboxListener = object : InboxListener {
        override fun onInboxEvent() {
            resumeRefreshPending = true
        }
    }

    private fun createTabs() {
        // Without messaging there is no inbox tab, and updateInboxBadge then finds no tab to
        // update.
        if (FeaturesManager.isMessagingEnabled) {
            tabItems.add(TabBarItemView(this).apply {
                // The first argument is the order that TabComparator sorts by: inbox 0, QR 1,
                // share 2, AR 3, More 4. The bar therefore reads Inbox, QR Scan, Share, View AR
                // Products, More, whatever the order in which the tabs are added here.
                setTabBarItem(
                    TabBarItem(
                        0,
                        R.drawable.ic_inbox,
                        R.drawable.ic_inbox,
                        getString(R.string.inbox),
                        getString(R.string.inbox)
                    )
                )
                setTabAction { tabBarItem ->
                    trackTabSelection(tabBarItem)
                    InboxActivity.start(this@MainActivity)
                }
            })
        }

        tabItems.add(TabBarItemView(this).apply {
            setTabBarItem(
                TabBarItem(
                    2,
                    R.drawable.ic_share,
                    R.drawable.ic_share,
                    "Share",
                    "Share"
                )
            )
            setTabAction { tabBarItem ->
                trackTabSelection(tabBarItem)
                val shareMessage = AppConfig.get().shareParameters
                val text = shareMessage?.let {
                    // A null current URL becomes an empty URI with no query, so the text is only
                    // "?" followed by the parameters.
                    val currentUrl = URI.create(webViewFragment.currentUrl ?: "")
                    when (it) {
                        "" -> currentUrl.toString()
                        else -> "$currentUrl${if (!TextUtils.isEmpty(currentUrl.query)) "&" else "?"}$it"
                    }
                } ?: webViewFragment.currentUrl

                val shareIntent = ShareCompat.IntentBuilder.from(this@MainActivity)
                    .setType("text/plain")
                    .setText(text).intent
                // ShareReceiver is the broadcast target that the chooser calls once the user picks
                // an app.
                val nextIntent = Intent(this@MainActivity, ShareReceiver::class.java)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // share. FLAG_MUTABLE lets the chooser fill in the chosen component.
                val resultPendingIntent = PendingIntent.getBroadcast(
                    this@MainActivity,
                    0,
                    nextIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )

                val chooserIntent = Intent.createChooser(
                    shareIntent,
                    "Share To:",
                    resultPendingIntent.intentSender
                )
                startActivity(chooserIntent)
            }
        })

        tabItems.add(TabBarItemView(this).apply {
            setTabBarItem(
                TabBarItem(
                    1,
                    R.drawable.home_scan_icon,
                    R.drawable.home_scan_icon,
                    "QR Scan",
                    "QR Scan"
                )
            )
            setTabAction { tabBarItem ->
                trackTabSelection(tabBarItem)
                ScanQRCodeActivity.launchQRCodeActivity(this@MainActivity)
            }
        })

        tabItems.add(TabBarItemView(this).apply {
            setTabBarItem(
                TabBarItem(
                    3,
                    R.drawable.ic_ar_black,
                    R.drawable.ic_ar_black,
                    "View AR Products",
                    "View AR Products"
                )
            )
            setTabAction { tabBarItem ->
                trackTabSelection(tabBarItem)
                DeepLinkReceiver.open(this@MainActivity, AppConfig.get().arProductsUrl)
            }
        })

        tabItems.add(TabBarItemView(this).apply {
            setTabBarItem(
                TabBarItem(
                    4,
                    R.drawable.ic_more_black,
                    R.drawable.ic_more_black,
                    "More",
                    "More"
                )
            )
            setTabAction { tabBarItem ->
                trackTabSelection(tabBarItem)
                // onActivityResult branches on the result code, not on this request code. The
                // request code is checked only for 48.
                this@MainActivity.startActivityForResult(Intent(this@MainActivity, MoreActivity::class.java), 44)
            }
        })
        // Sorts by each TabBarItem's order number, so the tab positions do not depend on which
        // features are enabled.
        if (tabItems.size > 1) {
            tabItems.sortWith(TabComparator())
        }
    }

    /**
     * compareValues puts null before any value, so a view without an item, or without an order,
     * sorts first.
     */
    private class TabComparator: Comparator<TabBarItemView> {
        override fun compare(a: TabBarItemView?, b: TabBarItemView?): Int {
            return compareValues(a?.getTabBarItem()?.getOrder(), b?.getTabBarItem()?.getOrder())
        }
    }
    private fun setupWebFragment() {
        // The safe cast gives null when the referrer extra is missing or is not a Uri, and the
        // fragment then receives no deep URL.
        val referrer = this.intent.extras?.get(Intent.EXTRA_REFERRER) as? Uri
        webViewFragment =
            WebkitFragment.newInstanceWithDeepUrl(AppConfig.get().homeUrl, referrer?.toString())
        supportFragmentManager.beginTransaction()
            .add(R.id.webFragmentContainer, webViewFragment)
            .commit()
    }

    private fun trackTabSelection(tabBarItem: TabBarItem) {
        val firebase = FirebaseAnalytics.getInstance(this)
        firebase.logEvent("select_content", Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, tabBarItem.getTitle())
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Main Navigation")
        })

        MXT3DCloudFragment.PostAnalyticsEvent(
            "Main", "Navigation", MXTAnalyticsEventActionEnum.VCEventActionSelect, tabBarItem.getTitle(), ""
        )
    }

    @SuppressLint("MissingPermission")
    private fun handleIntent(intent: Intent?) {
        // Data is read from this.intent and extras from the parameter. Both callers pass the
        // activity's current intent, so these are the same object.
        this.intent?.let {
            it.data?.let { data ->
                if (ARManager.isCatalogHost(data)) {
                    val referrer = this.intent.extras?.get(Intent.EXTRA_REFERRER) as? Uri
                    if (referrer != null) {
                        // The referrer page is loaded into the main WebView before the AR deep
                        // link runs.
                        webViewFragment.loadUri(referrer)
                    }
                    // Handler() binds to the calling thread's looper, which is the main thread in
                    // the lifecycle callbacks that call this.
                    val handler = Handler()
                    // Called from onStart, the state is still CREATED. deferDeeplink then stops
                    // the next onResume from also opening pending deep links.
                    if (lifecycle.currentState == Lifecycle.State.CREATED) {
                        deferDeeplink = true
                        // delay deep link
                        handler.post {
                            ARManager.handleDeepLink(this@MainActivity, data, ARLaunchType.Deeplink)
                        }
                    } else {
                        // delay deep link
                        handler.post {
                            // wait for activity to resume before deep link (at once when it
                            // already is), without holding up the main thread
                            lifecycle.addObserver(object : DefaultLifecycleObserver {
                                override fun onResume(owner: LifecycleOwner) {
                                    owner.lifecycle.removeObserver(this)
                                    ARManager.handleDeepLink(this@MainActivity, data, ARLaunchType.Deeplink)
                                }
                            })
                        }
                    }
                }
                // Clearing the data, whatever the host, stops the next onStart from handling the
                // same link again.
                this.intent.data = null
            }
        }

        intent?.extras?.getString("action")?.let {
            val uri = Uri.parse(it).run {
                if (TextUtils.isEmpty(this.scheme)) Uri.parse("https://$it") else this
            }
            // Falls back to Unknown when the extra is missing or is not an ARLaunchType.
            val launchType = intent.getSerializableExtra("launchType") as? ARLaunchType ?: ARLaunchType.Unknown
            // Catalog hosts open in AR. Non-web URIs are dropped. Links on the home URL's host
            // load in the main WebView, posted so that they follow its initial load. Any other host
            // opens a separate WebViewActivity.
            if (ARManager.isCatalogHost(uri)) {
                Handler().post {
                    ARManager.handleDeepLink(this@MainActivity, uri, launchType)
                }
            } else if (!isWebUri(uri)) {
                MXTLogging.WrappedLogPrintln("MainActivity: Ignoring action with unsupported scheme")
            } else if (uri.host == Uri.parse(AppConfig.get().homeUrl).host) {
                Handler().post {
                    findViewById<WebView>(ViewIds.webView).loadUrl(uri.toString())
                }
            } else {
                WebViewActivity.launch(this@MainActivity, uri.toString())
            }
        }

        if (intent?.getBooleanExtra("registerMessageEvent", false) == true) {
            MessageEventBuilder().apply {
                // The batch id is read as an Int, defaulting to 0 when missing, and widened to
                // Long.
                setBatchId(intent.getIntExtra("batchid", 0).toLong())
                setContent(intent.getStringExtra("content"))
                setFormat(intent.getStringExtra("format"))
                setMessageId(intent.getStringExtra("messageId"))
                setScreen(intent.getStringExtra("screen"))
                intent.getSerializableExtra("eventType")?.let {
                    // The unchecked cast throws ClassCastException if the extra holds some other
                    // Serializable type.
                    setEventType(it as EventType)
                }
                intent.getSerializableExtra("messageType")?.let {
                    setMessageType(it as MessageType)
                }
            }.also {
                AppServices.registerMessageEvent(it)
            }

            intent.getStringExtra("screen")?.let { screen ->
                if (screen.contains("geofence")) {
                    val content = intent.getStringExtra("content") ?: ""
                    // The event name depends on GeofenceManager.isNonNumericId for the content. A
                    // missing content is checked and logged as "".
                    val eventName = if (GeofenceManager.isNonNumericId(content)) "competitor_geofence" else "geofence"
                    FirebaseAnalytics.getInstance(this).run {
                        logEvent(eventName, Bundle().apply {
                            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "message_shown")
                            putString(FirebaseAnalytics.Param.ITEM_ID, content)
                        })
                    }
                }
            }
        }
        // clear intent extras after handling them
        this.intent.replaceExtras(Bundle())
    }

    private fun isWebUri(uri: Uri): Boolean {
        val scheme = uri.scheme ?: return false
        return (scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)) &&
            !TextUtils.isEmpty(uri.host)
    }

    /**
     * The badge shows the number of unread messages in InboxManager. The inbox tab is found by
     * matching its title to the inbox string resource.
     */
    private fun updateInboxBadge() {
        InboxManager.messages.filter { message -> !message.read }.also { unread ->
            tabItems.firstOrNull { it.getTabBarItem()?.getTitle() == getString(R.string.inbox) }
                ?.let { tab -> tab.setBadgeCount(unread.size) }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 44 reloads the main WebView. 49 refreshes the badge and then opens a returned "action"
        // link. 50 shows the loading overlay and then opens a returned "QRCodeUrl". Any other
        // result code changes nothing here.
        when (resultCode) {
            44 -> {
                findViewById<WebView>(ViewIds.webView).reload()
            }
            49 -> {
                updateInboxBadge()
                // The link is opened 100 ms later, on the main thread, after this callback
                // returns. Catalog hosts go to AR as a Message launch, and other links go to
                // DeepLinkReceiver.
                Handler().postDelayed({
                    data?.getStringExtra("action")?.let {
                        val uri = Uri.parse(it)
                        if (ARManager.isCatalogHost(uri)) {
                            ARManager.handleDeepLink(this, uri, ARLaunchType.Message)
                        } else {
                            DeepLinkReceiver.open(this, it)
                        }
                    }
                }, 100)
            }
            50 -> {
                // The overlay is turned on here. This method does not turn it off in either
                // branch.
                UIReceiver.setLoadingOverlay(WebkitApplication.instance, true)

                Handler().postDelayed({
                    data?.getStringExtra("QRCodeUrl")
                        ?.let {
                            val uri = Uri.parse(it)
                            if (ARManager.isCatalogHost(uri)) {
                                ARManager.handleDeepLink(this, uri, ARLaunchType.Deeplink)
                            } else {
                                DeepLinkReceiver.open(this, it)
                            }
                        }
                }, 300)
            }
        }
        // Request code 48 refreshes the badge whatever the result code.
        if (requestCode == 48) updateInboxBadge()
    }


    override fun onBackPressed() {
        // Back first goes through the web fragment. The default back action runs only when
        // navigate returns false.
        if (!webViewFragment.navigate(Navigation.Backward)) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ARManager.startCatalogSession(this)
        MXTLogging.ALLOWLOGGING = true
        val tabs = findViewById<TabLayout>(ViewIds.tabLayout)
        tabs.setTabTextColors(Color.BLACK, Color.BLACK)
        tabs.setTabIconTintResource(android.R.color.black)
        tabs.setSelectedTabIndicatorColor(Color.TRANSPARENT)
        tabs.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            private fun applySelection(tab: TabLayout.Tab?, selected: Boolean) {
                tab?.let {
                    // Relies on tabItems order matching TabLayout positions, which holds because
                    // tabs are added in list order.
                    tabItems[it.position].setSelectTab(selected)
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                applySelection(tab, true)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                applySelection(tab, true)
            }

            // Clears the visual selection of the previously selected tab view.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                applySelection(tab, false)
            }
        })

        createTabs()
        tabItems.forEach { item ->
            findViewById<TabLayout>(ViewIds.tabLayout).also {
                // Passing false adds each tab unselected, so no tab starts selected and the
                // selection listener is not called during setup.
                it.addTab(it.newTab().setCustomView(item), false)
            }
        }
        // The fragment is added last, so webViewFragment is set before onStart runs handleIntent.
        setupWebFragment()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent must come first, because handleIntent reads this.intent for the link data.
        setIntent(intent)
        handleIntent(getIntent())
    }

    override fun onPause() {
        // Listeners are removed before super.onPause, so no tab, badge or inbox events reach the
        // activity while it is paused.
        ReceiverRegistry.unregister(tabSelectListener, this)
        ReceiverRegistry.unregister(badgeRefreshListener, this)
        ReceiverRegistry.unregister(inboxListener, this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ReceiverRegistry.register(tabSelectListener, this)
        ReceiverRegistry.register(badgeRefreshListener, this)
        ReceiverRegistry.register(inboxListener, this)
        // Opens pending deep links only after an inbox event and only when onStart did not just
        // post a catalog link. The 500 ms delay runs on the main looper.
        if (resumeRefreshPending && !deferDeeplink) {
            resumeRefreshPending = false
            Handler(Looper.getMainLooper()).postDelayed({
                DeepLinkReceiver.openPending(this)
            }, 500)
        }
        // The skip applies to a single resume only.
        deferDeeplink = false
    }

    override fun onStart() {
        super.onStart()

        // The tutorial is launched on every start until TutorialActivity records that it has been
        // viewed.
        if (!TutorialActivity.hasViewedTutorial(this)) {
            TutorialActivity.launch(this)
        }

        // Runs on every start. Because handleIntent clears the data and extras, repeated starts do
        // nothing with an intent that was already handled.
        handleIntent(this.intent)

        if (FeaturesManager.isGeofenceEnabled) {
            val locationPermission = PermissionRequest(
                Manifest.permission.ACCESS_FINE_LOCATION,
                22
            ).also {
                // Periodic location fetching is scheduled only after fine location is granted. A
                // denial leaves geofencing idle until a later start asks again.
                it.completionHandler = { permission, granted ->
                    // start location tracking once fine location access is granted
                    if (permission == Manifest.permission.ACCESS_FINE_LOCATION && granted) {
                        LocationWorker.schedulePeriodicFetch()
                    }
                }
            }
            PermissionRequester.request(this, locationPermission)
        }
    }
}
