package com.vallero.homeserviceswebkittemplate.shared.enums

/** The entries of the More screen, with the title each shows (the screen each opens: shared.more's `fragment`). */
enum class MoreNavigationItem(val title: String) {
    AboutTheApp("About the App"),
    NotificationPreferences("Notification Preferences"),
    PrivacyPolicy("Privacy Policy"),
    ViewTutorial("View Tutorial")
}
