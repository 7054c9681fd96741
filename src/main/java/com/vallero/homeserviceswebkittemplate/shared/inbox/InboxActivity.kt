/*
 * Shows inbox messages from InboxManager in two list sections, unread above read, and hands the
 * chosen message back to the caller. refreshMessages splits InboxManager.messages by read flag
 * into messagesByTab, gives each list to its adapter section and reloads. The header badge and the
 * read-section visibility both read messagesByTab, so the map must be updated before reload.
 * Pull-to-refresh and onResume call InboxManager.fetch, and the listener registered between
 * onResume and onPause ends the spinner and rebuilds the lists. Tapping an item opens it; a long
 * press offers to hide it.
 */
package com.vallero.homeserviceswebkittemplate.shared.inbox

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.base.PermissionBaseActivity
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.managers.InboxManager
import com.vallero.homeserviceswebkittemplate.shared.enums.ARLaunchType
import com.vallero.homeserviceswebkittemplate.shared.models.Inbox.InboxMessage
import com.vallero.homeserviceswebkittemplate.shared.receivers.BadgeRefreshListener
import com.vallero.homeserviceswebkittemplate.shared.receivers.register
import com.vallero.homeserviceswebkittemplate.shared.receivers.unregister
import utils.TintedAlertDialogBuilder
import com.vallero.homeserviceswebkittemplate.views.ViewIds
import com.mxt.mxt_ecomm_shared_android.adapters.CategoryRecyclerAdapter
import com.mxt.mxt_ecomm_shared_android.utils.MagneticUtils
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class InboxActivity : PermissionBaseActivity() {
    /**
     * Registered in onResume and unregistered in onPause, so it only acts while the activity is
     * resumed.
     */
    private val receiver = object : BadgeRefreshListener {
        override fun onRefresh() {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
            refreshMessages()
        }
    }

    /**
     * Only refreshMessages fills this. It starts with empty lists so the badge and reload can read
     * both keys before the first refresh.
     */
    private val messagesByTab = hashMapOf(
        "unread" to mutableListOf<InboxMessage>(),
        "read" to mutableListOf<InboxMessage>(),
    )

    /**
     * Assigned in onCreate before the first refreshMessages; reading it earlier would throw.
     */
    private lateinit var adapter: CategoryRecyclerAdapter

    /**
     * The header item is just the isUnread flag, which the header binder reads back to pick the
     * badge and title.
     */
    private fun configureSections(section: CategoryRecyclerAdapter.Section, isUnread: Boolean) {
        // header
        section.setHeaderLayout(R.layout.inbox_header)
        section.setHeaderItem(isUnread)
        section.setHeaderBinder(object: CategoryRecyclerAdapter.Section.Binder {
            override fun bind(viewHolder: CategoryRecyclerAdapter.ViewHolder, o: Any?, position: Int) {
                // A header item that is not a Boolean leaves the header views as they are.
                val isUnread = o as? Boolean ?: return

                (viewHolder.findView(R.id.badge) as AppCompatTextView?)?.let { badge ->
                    if (isUnread) {
                        badge.visibility = View.VISIBLE

                        // Pill background in the configured primary color, with a 40dp corner
                        // radius converted to pixels.
                        val drw = GradientDrawable()
                        val primaryColor = AppConfig.get().primaryColor
                        drw.colors = intArrayOf(primaryColor, primaryColor)
                        drw.cornerRadius = MagneticUtils.dpToPx(badge.context, 40F)
                        badge.background = drw
                        // The count comes from messagesByTab and is capped for display: 12 unread
                        // shows "9+" and 5 shows "5".
                        val size = messagesByTab["unread"]?.size ?: 0
                        badge.text = if (size > 9) "9+" else size.toString()
                   } else {
                        badge.visibility = View.GONE
                    }
                }

                (viewHolder.findView(R.id.tutTitle) as AppCompatTextView?)?.text =
                    getString(if (isUnread) R.string.new_messages else R.string.earlier_messages)
            }
        })

        // item
        section.setItemLayout(R.layout.inbox_item)
        section.setItemBinder(object : CategoryRecyclerAdapter.Section.Binder {
            // The message is marked read first, then its action goes back to the caller with
            // result code 49 and the inbox closes.
            private fun openMessage(m: InboxMessage, activity: InboxActivity, view: View) {
                InboxManager.markRead(m)

                val intent = Intent()
                intent.putExtra("action", m.action)
                intent.putExtra("launchType", ARLaunchType.Message)

                activity.setResult(49, intent)
                activity.finish()
            }

            // Nothing changes unless Delete is chosen in the dialog; Cancel only closes it.
            private fun confirmDelete(m: InboxMessage, activity: InboxActivity, view: View): Boolean {
                TintedAlertDialogBuilder(view.context)
                    .setTitle("Delete")
                    .setMessage("Are you sure you would like to delete this message? Once deleted, it cannot be undone.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete") { di: DialogInterface, i: Int -> deleteMessage(m, activity, di, i) }
                    .show()

                // Consumed, so letting go of the press does not also open the message.
                return true
            }

            private fun deleteMessage(m: InboxMessage, activity: InboxActivity, di: DialogInterface, i: Int) {
                // Deleting only sets hidden and saves through InboxManager; the refresh then
                // rebuilds both sections from InboxManager.messages.
                m.hidden = true
                InboxManager.updateMessage(m)

                activity.refreshMessages()
            }

            override fun bind(viewHolder: CategoryRecyclerAdapter.ViewHolder, o: Any?, position: Int) {
                val m = o as? InboxMessage ?: return
                val activity = this@InboxActivity

                (viewHolder.findView(R.id.tutTitle) as AppCompatTextView?)?.let { title ->
                    title.setTypeface(null, if (!m.read) Typeface.BOLD else Typeface.NORMAL)
                    title.text = m.subject
                }
                (viewHolder.findView(R.id.body) as AppCompatTextView?)?.text = m.body

                // age of the message in whole days
                val days = TimeUnit.MILLISECONDS.toDays(abs(m.createDate.time - Date().time))
                // Today is matched by calendar day first, and the other labels use whole days.
                // Something 20 hours old from before midnight is 0 days, so it shows "Yesterday".
                // 5 days gives "5 Days Ago", 10 gives "1 Week Ago" and 15 gives "2 Weeks Ago".
                // Because of abs, future dates count like past ones.
                val timestamp = when {
                    DateUtils.isToday(m.createDate.time) -> "Today"
                    days in 0L..1L -> "Yesterday"
                    days in 2L..7L -> "$days Days Ago"
                    else -> {
                        val weeks = days / 7
                        "$weeks Week${if (weeks == 1L) "" else "s"} Ago"
                    }
                }
                (viewHolder.findView(R.id.timestamp) as AppCompatTextView?)?.text = timestamp

                // Listeners are set again on every bind, so a recycled row always acts on the
                // message it currently shows.
                viewHolder.itemView.setOnClickListener { view -> openMessage(m, activity, view) }
                viewHolder.itemView.setOnLongClickListener { view -> confirmDelete(m, activity, view) }
            }
        })
    }

    /**
     * Both filters use one snapshot, and the new lists replace the map entries that the badge and
     * reload read.
     */
    private fun refreshMessages() {
        val messages = InboxManager.messages

        messagesByTab["unread"] = messages.filter { !it.read }.toMutableList()
        messagesByTab["read"] =  messages.filter { it.read }.toMutableList()

        adapter.getSection("unread")?.setItems(messagesByTab["unread"] ?: mutableListOf())
        adapter.getSection("read")?.setItems(messagesByTab["read"] ?: mutableListOf())

        adapter.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)

        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).let { layout ->
            layout.setColorSchemeColors(AppConfig.get().primaryColor)
            // The spinner this starts is turned off in the receiver's onRefresh.
            layout.setOnRefreshListener {
                InboxManager.fetch()
            }
        }

        val adapter = object : CategoryRecyclerAdapter() {
            // NOTE: we use the unread/read section to have the existing "no messages" view show
            //       inside the read section even without any messages
            override fun reload() {
                val readMessages = messagesByTab["read"]
                // The read section shows when it has messages, or when unread is empty as well, so
                // an empty inbox still shows its placeholder. With 3 unread and 0 read, it is
                // hidden.
                val showRead = !readMessages.isNullOrEmpty() || messagesByTab["unread"].isNullOrEmpty()
                setSectionVisible("read", showRead)

                super.reload()
            }
        }

        // configure sections
        val unreadSection = CategoryRecyclerAdapter.Section("unread")
        configureSections(unreadSection, true)
        // The unread section hides itself when empty; the read section never does and shows its
        // placeholder layout instead.
        unreadSection.setHideWhenEmpty(true)
        adapter.addSection(unreadSection)

        val readSection = CategoryRecyclerAdapter.Section("read")
        configureSections(readSection, false)
        readSection.setPlaceholderLayout(R.layout.inbox_placeholder)
        adapter.addSection(readSection)

        // Set on the property before refreshMessages reads it; the local val above only shadows
        // it.
        this.adapter = adapter

        findViewById<RecyclerView>(ViewIds.inboxList).adapter = adapter

        // initial refresh
        refreshMessages()
    }

    override fun onPause() {
        receiver.unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        receiver.register(this)

        // setup refresh switch
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = InboxManager.isFetching

        // Only a resume before InboxManager has loaded fetches by itself; after that, new fetches
        // come from pull-to-refresh.
        if (!InboxManager.isLoaded) {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true
            InboxManager.fetch()
        }
    }

    companion object {
        /**
         * Started for a result with request code 48; openMessage answers with result code 49 and
         * the action extra.
         */
        fun start(activity: Activity) {
            activity.startActivityForResult(
                Intent(activity, InboxActivity::class.java),
                48
            )
        }
    }
}
