/*
 * Keeps one process-wide inbox store and refreshes it from the messaging service. initialize must
 * run first: every call that touches storage goes through the nullable inbox and does nothing
 * while it is null. fetch starts at most one background request at a time, guarded by isFetching.
 * The task's completion clears that flag, marks the inbox loaded, stores the messages from a
 * successful response and asks the badge listener to refresh. markRead writes the read flag to
 * storage and reports a Read event for the message's batch.
 */
package com.vallero.homeserviceswebkittemplate.managers

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.shared.models.Inbox.InboxMessage
import com.vallero.homeserviceswebkittemplate.shared.receivers.BadgeRefreshListener
import com.mxt.mxt_ecomm_shared_android.models.request.EventType
import com.mxt.mxt_ecomm_shared_android.models.request.MessageType
import com.mxt.mxt_ecomm_shared_android.models.response.Response
import com.mxt.mxt_ecomm_shared_android.network.RestRequest
import com.vallero.homeserviceswebkittemplate.config.AppConfig
import com.vallero.homeserviceswebkittemplate.config.AppServices
import m8.DeviceInboxRequest
import com.vallero.homeserviceswebkittemplate.shared.events.MessageEventBuilder
import inbox.storage.InboxDatabase
import z7.InboxResponse

object InboxManager {

    /**
     * Null until initialize runs, so until then messages is empty and updates are dropped.
     */
    private var inbox: InboxDatabase? = null

    /**
     * Set true after any fetch completes, whether it succeeded or not.
     */
    var isLoaded: Boolean = false
        private set

    var isFetching: Boolean = false
        private set

    val messages: List<InboxMessage>
        get() = inbox?.getMessages() ?: emptyList()

    fun setFetching(value: Boolean) {
        isFetching = value
    }

    fun setLoaded(value: Boolean) {
        isLoaded = value
    }

    fun getInbox(): InboxDatabase? = inbox

    /**
     * Later calls keep the first store and ignore the Context they pass.
     */
    fun initialize(context: Context) {
        if (inbox == null) {
            inbox = InboxDatabase(context)
        }
    }

    fun updateMessage(message: InboxMessage) {
        inbox?.updateMessage(message)
    }

    /**
     * Only an unread message is changed and reported, so a second call on the same object sends no
     * event.
     */
    fun markRead(message: InboxMessage) {
        if (!message.read) {
            message.read = true
            inbox?.updateMessage(message)

            val event = MessageEventBuilder().apply {
                batchId = message.batchId
                messageType = MessageType.Inbox
                eventType = EventType.Read
            }
            AppServices.registerMessageEvent(event)
        }
    }

    /**
     * A call made while a fetch is running is dropped, not queued.
     */
    fun fetch() {
        if (!isFetching) {
            isFetching = true
            FetchInboxTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private class FetchInboxTask : AsyncTask<String, Int, InboxResponse?>() {
        /**
         * Any exception is logged and turned into null, so onPostExecute still runs and clears
         * isFetching.
         */
        override fun doInBackground(vararg params: String): InboxResponse? {
            return try {
                RestRequest.Builder().url(AppConfig.get().apiBaseUrl + "/Messaging.svc/getDeviceInboxMessages").post().body(DeviceInboxRequest()).build().execute(InboxResponse::class.java)
            } catch (e: Exception) {
                Log.d("Inbox", "Unable to fetch inbox messages", e)
                null
            }
        }

        /**
         * The flags are reset before the result is checked, so a failed fetch still counts as
         * loaded and allows the next fetch.
         */
        override fun onPostExecute(result: InboxResponse?) {
            setFetching(false)
            setLoaded(true)
            if (result != null && result.status == Response.Status.Success) {
                inbox?.insertAll(result.messages)
            }

            // Runs on success and failure alike.
            BadgeRefreshListener.refresh(WebkitApplication.instance)
        }
    }
}
