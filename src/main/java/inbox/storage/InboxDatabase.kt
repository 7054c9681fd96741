/*
 * Keeps inbox messages in a local SQLite table named messages and converts between its rows and
 * InboxMessage objects. Constructing the helper first purges rows whose expiration has passed, so
 * later reads start from unexpired data. Both insertAll and updateMessage turn a message into
 * columns through toContentValues, while getMessages rebuilds messages from a cursor limited to
 * visible, unexpired rows. Times are stored as epoch milliseconds from Date.time, and the unique
 * batchid column is what inserts and updates key on.
 */
package inbox.storage

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.vallero.homeserviceswebkittemplate.shared.models.Inbox.InboxMessage

import java.util.ArrayList
import java.util.Date

class InboxDatabase(context: Context) : SQLiteOpenHelper(context, "magnetic_messaging.db", null, 1) {

    init {
        // Running during construction means the first access to readableDatabase opens the file,
        // and on first use creates the table through onCreate, before any caller query.
        deleteExpired()
    }

    @SuppressLint("Range")
    private fun deleteExpired() {
        // Only ids and expirations are fetched for rows whose stored millisecond expiration is
        // below the current time; a row with expiration 1000 qualifies once the clock passes 1000
        // ms.
        val c =
            readableDatabase.query(
                "messages",
                expirationColumns,
                "expiration<${Date().time}",
                null,
                null,
                null,
                null
            )

        // An empty result makes moveToFirst return false, so nothing is deleted and the cursor is
        // still closed below.
        if (c.moveToFirst()) {
            while (!c.isAfterLast) {
                val msgId = c.getInt(c.getColumnIndex("_id"))
                // Rows are removed one at a time by their _id while the query cursor is still
                // being walked.
                writableDatabase.delete("messages", "_id=$msgId", null)
                c.moveToNext()
            }
        }

        c.close()
    }

    /**
     * _id is left out so SQLite assigns it; booleans become 1 or 0 and dates their millisecond
     * values, which is exactly how getMessages reads them back.
     */
    private fun toContentValues(message: InboxMessage): ContentValues {
        val cv = ContentValues()

        cv.put("action", message.action)
        cv.put("batchid", message.batchId)
        cv.put("body", message.body)
        cv.put("callToAction", message.cta)
        cv.put("createdDate", message.createDate.time)
        cv.put("expiration", message.expirationDate.time)
        cv.put("hidden", if (message.hidden) 1 else 0)
        cv.put("messageData", message.messageData)
        cv.put("read", if (message.read) 1 else 0)
        cv.put("subject", message.subject)

        return cv
    }

    fun insertAll(messages: List<InboxMessage>?) {
        messages?.forEach {
            // CONFLICT_IGNORE skips a message whose batchid is already stored instead of replacing
            // that row, so its stored read and hidden flags survive a re-insert; a null list
            // inserts nothing.
            writableDatabase.insertWithOnConflict(
                "messages",
                null,
                toContentValues(it),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    @SuppressLint("Range")
    fun getMessages(): List<InboxMessage> {
        val result = ArrayList<InboxMessage>()
        // Only rows that are not hidden and whose expiration exceeds the current time in
        // milliseconds (the unit stored) are returned, newest createdDate first.
        val selection = "expiration>${Date().time} AND hidden<1"

        // Columns are later located by name through getColumnIndex, so their order in the columns
        // array does not matter.
        val c = readableDatabase.query(
            "messages", columns,
            selection, null, null, null, "createdDate DESC"
        )

        c.moveToFirst()
        while (!c.isAfterLast) {
            val m = InboxMessage()
            m.action = c.getString(c.getColumnIndex("action"))
            m.batchId = c.getLong(c.getColumnIndex("batchid"))
            m.body = c.getString(c.getColumnIndex("body"))
            m.cta = c.getString(c.getColumnIndex("callToAction"))
            m.messageData = c.getString(c.getColumnIndex("messageData"))
            m.subject = c.getString(c.getColumnIndex("subject"))

            // Only a stored 1 maps to true, matching the 1 or 0 written by toContentValues.
            m.read = c.getInt(c.getColumnIndex("read")) == 1
            m.hidden = c.getInt(c.getColumnIndex("hidden")) == 1
            m.setCreateDate(c.getLong(c.getColumnIndex("createdDate")))
            m.setExpirationDate(c.getLong(c.getColumnIndex("expiration")))

            result.add(m)

            c.moveToNext()
        }

        c.close()

        return result
    }

    fun updateMessage(message: InboxMessage) {
        // Because batchid is unique, at most one row changes, and every column, including
        // createdDate, is overwritten from the message; a batchid not in the table changes
        // nothing.
        writableDatabase.update(
            "messages", toContentValues(message), "batchid=${message.batchId}", null
        )
    }

    /**
     * The unique constraint on batchid backs both the ignore-on-conflict insert and the update by
     * batchid; hidden and read hold 1 or 0.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(
            "CREATE TABLE IF NOT EXISTS messages(" +
                    "_id integer primary key autoincrement, " +
                    "action text, " +
                    "batchid integer unique, " +
                    "body text, " +
                    "callToAction text, " +
                    "createdDate integer, " +
                    "expiration integer, " +
                    "hidden integer, " +
                    "messageData text, " +
                    "read integer, " +
                    "subject text" +
                    ");"
        )

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * These names must match the columns created in onCreate, since getMessages reads every
         * one of them by name.
         */
        private val columns = arrayOf(
            "_id",
            "action",
            "batchid",
            "body",
            "callToAction",
            "createdDate",
            "expiration",
            "hidden",
            "messageData",
            "read",
            "subject"
        )

        private val expirationColumns = arrayOf("_id", "expiration")
    }
}
