package com.vallero.homeserviceswebkittemplate.shared.enums

/** The entries of the More screen, with the title each shows. */
enum class MoreNavigationItem(val title: String) {
    AboutTheApp("About the App"),
    ViewTutorial("View Tutorial")
}
