package com.vallero.homeserviceswebkittemplate.views

import com.afw.retail.R

/** The ids of the views the screens look up (declared in res/values/ids.xml, given by the layouts). */
object ViewIds {
    val addToCart = R.id.addToCart
    val arProductsButton = R.id.arProductsButton
    val backButton = R.id.backButton
    val catalogSwitch = R.id.catalogSwitch
    val closeButton = R.id.closeButton
    val ctaCard = R.id.ctaCard
    val detailHeader = R.id.detailHeader
    val forwardButton = R.id.forwardButton
    val inboxList = R.id.inboxList
    val launchLayout = R.id.launchLayout
    val moreHeader = R.id.moreHeader
    val productLoadingView = R.id.productLoadingView
    val pushNotificationSwitch = R.id.pushNotificationSwitch
    val reloadButton = R.id.reloadButton
    val scanLine = R.id.scanningError // the scanner's error banner (CameraScanBinding's id)
    val skipButton = R.id.skipButton
    val swipeRefresh = R.id.swipeRefresh
    val tabLayout = R.id.tabLayout
    val tipsText = R.id.qrTips // the scanner's tips (CameraScanBinding's id)
    val tutorialImage = R.id.tutorialImage
    val tutorialImageLayout = R.id.tutorialImageLayout
    val tutorialRoot = R.id.tutorialRoot
    val visualizerHelpText = R.id.visualizerHelpText
    val visualizerMotionLayout = R.id.visualizerMotionLayout
    val webView = R.id.webView
}
