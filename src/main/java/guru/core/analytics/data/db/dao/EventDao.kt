/*
 * Gives Room access to the events table, which works as an upload queue. Status 0 means waiting
 * and status 1 means uploading, and session records the session that last changed the row. The
 * load-and-mark methods read rows and tag them as uploading under the current session inside one
 * transaction, and updateEventDefault returns rows to waiting. Id-based updates are split into
 * groups of at most MAX_IDS.
 */
package guru.core.analytics.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore

@Dao
abstract class EventDao {
    companion object {
        private const val TAG = "EventDao"
        // Older SQLite builds bind at most 999 variables in one statement.
        private const val MAX_IDS = 999
    }

    private fun getIds(events: List<EventEntity>): Array<String> {
        return events.map { it.id }.toTypedArray()
    }

    @Transaction
    open fun deleteExpiredEvents(millis: Long): Pair<Int, Int> {
        // The pair is (rows deleted, rows reset). The delete compares the first ten characters of
        // id with millis as text, not as numbers, so it follows numeric order only when both have
        // the same number of digits ("9" sorts above "10"). The reset puts rows from other
        // sessions back to 0, so rows an earlier session left as uploading are queued again.
        return deleteEvents(millis.toString()) to resetEventStateExceptSession(EventInfoStore.SESSION)
    }

    @Transaction
    open fun loadAndMarkAllUploadEvents(): List<EventEntity> {
        val events = getAllEvents()
        updateEventUploading(events = events)
        return events
    }

    @Transaction
    open fun loadAndMarkUploadEvents(count: Int): List<EventEntity> {
        val events = getEvents(count).toMutableList()
        updateEventUploading(events = events)
        return events
    }

    // status 0: waiting to be uploaded
    fun updateEventDefault(events: List<EventEntity>) {
        // With 2000 events this runs three updates of 999, 999 and 2 ids. An empty list runs none.
        events.chunked(MAX_IDS).forEach { updateEventState(0, EventInfoStore.SESSION, getIds(it)) }
    }

    // status 1: currently uploading
    fun updateEventUploading(events: List<EventEntity>) {
        events.chunked(MAX_IDS).forEach { updateEventState(1, EventInfoStore.SESSION, getIds(it)) }
    }

    @Query("DELETE FROM events WHERE SUBSTR(id, 1, 10) < :millis")
    abstract fun deleteEvents(millis: String): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun addEvent(event: EventEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun addEvents(events: List<EventEntity>)

    @Query("UPDATE events SET status = 0 WHERE session != :session")
    abstract fun resetEventStateExceptSession(session: String): Int

    @Delete
    abstract fun deleteEvents(events: List<EventEntity>)

    /**
     * Lower priority values come first, and ties are ordered by ascending id.
     */
    @Query("SELECT * FROM events ORDER BY priority ASC, id ASC LIMIT :limit")
    abstract fun getEvents(limit: Int): List<EventEntity>

    @Query("SELECT * FROM events ORDER BY priority ASC, id ASC")
    abstract fun getAllEvents(): List<EventEntity>

    /**
     * Keeps the exceedMax rows with the highest ids and deletes the rest. In SQLite a limit of 0
     * deletes every row, and a negative limit deletes none.
     */
    @Query("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY id DESC LIMIT :exceedMax)")
    abstract fun deleteExceedEvents(exceedMax: Int)

    /**
     * Each call must pass at most MAX_IDS ids, as both chunking helpers above ensure.
     */
    @Query("UPDATE events SET status = :status,session = :session WHERE id IN (:ids)")
    abstract fun updateEventState(status: Int, session: String, ids: Array<String>)

    @Query("UPDATE events SET status = :status")
    abstract fun updateEventState(status: Int): Int

    @Query("SELECT COUNT(*) FROM events")
    abstract fun getEventCount(): LiveData<Long>
}
