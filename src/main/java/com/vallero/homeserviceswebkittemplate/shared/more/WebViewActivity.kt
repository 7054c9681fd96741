/*
 * Shows a single web page. launch packs a url and an optional title into the intent, and onCreate
 * puts the title in the header and adds a WebkitFragment for that url to the detail layout shared
 * with MoreDetailActivity.
 */
package com.vallero.homeserviceswebkittemplate.shared.more

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.shared.views.MagneticHeader
import com.vallero.homeserviceswebkittemplate.views.ViewIds

class WebViewActivity : PermissionBaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_more_detail)

        findViewById<MagneticHeader>(ViewIds.detailHeader)
            .title.text = intent.getStringExtra("title")

        // Without a url extra, no fragment is added and only the header shows.
        intent.getStringExtra("url")?.let { url ->
            supportFragmentManager.apply {
                beginTransaction()
                    .add(R.id.detailFragmentContainer, WebkitFragment.newInstance(url))
                    .commit()
            }
        }
    }

    companion object WebViewCompanion {
        fun launch(activity: Activity, url: String, title: String? = null) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)

            // Started for a result with request code 41. A null title still goes into the extra
            // and reaches the header as null.
            activity.startActivityForResult(intent, 41)
        }
    }


}
