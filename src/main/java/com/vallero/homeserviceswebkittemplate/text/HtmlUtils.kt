package com.vallero.homeserviceswebkittemplate.text

import android.text.Html
import android.text.Spanned

object HtmlUtils {
    /** Styled text from the HTML that messages carry. */
    fun fromHtml(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
