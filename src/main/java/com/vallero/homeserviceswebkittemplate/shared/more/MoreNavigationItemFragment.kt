package com.vallero.homeserviceswebkittemplate.shared.more

import androidx.fragment.app.Fragment
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.shared.enums.MoreNavigationItem

/**
 * The screen a More entry opens, new on each read; none for ViewTutorial, which MoreActivity starts
 * itself. Web pages show without the site's header and footer.
 */
val MoreNavigationItem.fragment: Fragment?
    get() = when (this) {
        MoreNavigationItem.AboutTheApp -> AboutAppFragment()
        MoreNavigationItem.NotificationPreferences -> NotificationPreferencesFragment()
        MoreNavigationItem.PrivacyPolicy ->
            WebkitFragment.newInstanceWithRemoveHtml(AppConfig.get().siteUrl + "privacy-policy", true)
        MoreNavigationItem.ViewTutorial -> null
    }
