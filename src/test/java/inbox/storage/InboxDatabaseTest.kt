/*
 * Tests InboxDatabase on the Robolectric application context. Messages from message get create and
 * expiry times relative to now, counted in hours. The tests check newest-first order, that
 * re-inserting a batch id keeps the stored row's read state, that hidden and expired rows do not
 * show, and that opening a new instance deletes expired rows.
 */
package inbox.storage

import com.vallero.homeserviceswebkittemplate.shared.models.Inbox.InboxMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InboxDatabaseTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    /**
     * Both offsets are milliseconds from now. A negative expiresIn gives a message that has
     * already expired.
     */
    private fun message(batchId: Long, createdOffset: Long, expiresIn: Long) = InboxMessage().apply {
        this.batchId = batchId
        subject = "Subject $batchId"
        body = "<b>Body</b>"
        action = "https://retailer.example/p/$batchId"
        val now = System.currentTimeMillis()
        setCreateDate(now + createdOffset)
        setExpirationDate(now + expiresIn)
    }

    private fun database() = InboxDatabase(RuntimeEnvironment.getApplication())

    @Test
    fun insertedMessagesReadBackNewestFirstAndDuplicatesKeepTheirState() {
        val db = database()
        db.insertAll(listOf(message(1, -2 * hour, 24 * hour), message(2, -hour, 24 * hour)))
        val first = db.getMessages()
        // Batch 2 was created an hour ago and batch 1 two hours ago, so 2 comes first.
        assertEquals(listOf(2L, 1L), first.map { it.batchId })
        assertEquals("Subject 2", first[0].subject)

        db.updateMessage(first[1].apply { read = true })
        // A duplicate batch id adds no row and does not reset the stored read flag.
        db.insertAll(listOf(message(1, -2 * hour, 24 * hour)))
        val again = db.getMessages()
        assertEquals(2, again.size)
        assertTrue(again.single { it.batchId == 1L }.read)
    }

    @Test
    fun hiddenAndExpiredMessagesDoNotShowAndExpiredOnesAreDeleted() {
        val db = database()
        // Batch 3 expired an hour ago, so only batches 1 and 2 can show.
        db.insertAll(listOf(message(1, -hour, 24 * hour), message(2, -hour, 24 * hour), message(3, -2 * hour, -hour)))
        db.updateMessage(db.getMessages().single { it.batchId == 2L }.apply { hidden = true })
        // Batch 2 is now hidden and 3 is expired, which leaves 1.
        assertEquals(listOf(1L), db.getMessages().map { it.batchId })

        // a new instance purges expired rows: re-inserting the expired batch id is then accepted
        val reopened = database()
        // Created now, batch 3 is the newest and so lists ahead of 1.
        reopened.insertAll(listOf(message(3, 0, 24 * hour)))
        assertEquals(listOf(3L, 1L), reopened.getMessages().map { it.batchId })
    }
}
