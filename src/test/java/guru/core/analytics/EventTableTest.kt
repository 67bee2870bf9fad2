/*
 * Tests the event table both directly and through the engine. It covers insert, ordering, marking,
 * trimming and the LiveData count; the expiry of old rows and the reset of rows from other
 * sessions; and a failed upload that leaves its rows for the next pass.
 */
package guru.core.analytics

import guru.core.analytics.TestApp.events
import guru.core.analytics.TestApp.onDb
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.EventEngine
import guru.core.analytics.utils.DateTimeUtils
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class EventTableTest {
    private val context = TestApp.setUp()

    /**
     * Rows default to another session, status 1 and priority 5; at comes from the id's prefix, so
     * 300_a gives 300.
     */
    private fun row(id: String, priority: Int = 5, session: String = "earlier", status: Int = 1) =
        EventEntity(id, session, "{}", "", priority, status, id.substringBefore('_').toLong(), "e$id", 0)

    @Before
    fun emptyTable() {
        // Trimming to zero rows gives each test an empty table.
        onDb { it.deleteExceedEvents(0) }
    }

    @Test
    fun daoAddsOrdersMarksAndTrims() {
        val count = onDb { it.getEventCount() }
        var counted = -1L
        count.observeForever { counted = it }
        onDb { it.addEvents(listOf(row("300_a", priority = 1), row("100_b"), row("200_c"))) }
        try {
            onDb { it.addEvents(listOf(row("400_d"), row("100_b"))) }
        } catch (e: ExecutionException) {
            // a duplicate id aborts the whole list
        }
        // The first list lands in insertion order, and 400_d is absent along with its rejected
        // list.
        assertEquals(listOf("300_a", "100_b", "200_c"), onDb { it.getAllEvents() }.map { it.id })

        // With a limit of two, the test expects the priority-1 row 300_a, then 100_b, the earliest
        // of the rest.
        val marked = onDb { it.loadAndMarkUploadEvents(2) }
        assertEquals(listOf("300_a", "100_b"), marked.map { it.id })
        val all = onDb { it.getAllEvents() }
        assertEquals(listOf(1, 1, 1), all.map { it.status })
        // Every status stays 1, and only the two marked rows move to this process's SESSION.
        assertEquals(listOf(EventInfoStore.SESSION, EventInfoStore.SESSION, "earlier"), all.map { it.session })

        onDb { it.deleteExceedEvents(2) }
        assertEquals(listOf("300_a", "200_c"), onDb { it.getAllEvents() }.map { it.id })
        // The count was observed before any insert, so it must update to 2 after the trim for the
        // wait to end.
        TestApp.await { counted == 2L }

        // more ids than SQLite binds in one statement
        onDb { it.addEvents((1..33000).map { i -> row("${i}_n", status = 0) }) }
        // The 33,000 new rows plus the two kept rows are all returned and marked.
        assertEquals(33002, onDb { it.loadAndMarkAllUploadEvents() }.size)
        assertEquals(setOf(1), onDb { it.getAllEvents() }.map { it.status }.toSet())
    }

    @Test
    fun validateEventsDeletesExpiredAndResetsOtherSessions() {
        val codes = TestApp.codes()
        val now = DateTimeUtils.eventAt()
        val day = 24 * 60 * 60 * 1000L
        // The rows are eight days old, six days old, and current from this session; only the first
        // is expected to expire.
        onDb { it.addEvents(listOf(row("${now - 8 * day}_old"), row("${now - 6 * day}_new"), row("${now}_mine", session = EventInfoStore.SESSION))) }
        val engine = EventEngine(context, guruRepository = ServiceLocator.provideGuruRepository(context))
        assertEquals(1 to 1, engine.validateEvents().blockingGet())
        // After validation the six-day row is back at status 0 and the current row keeps status 1.
        assertEquals(listOf(0, 1), onDb { it.getAllEvents() }.map { it.status })
        assertEquals(listOf(AnalyticsCode.DELETE_EXPIRED.code), codes)
        assertEquals(1, engine.eventsStatics.deleted)
    }

    @Test
    fun failedUploadKeepsTheBatchForALaterPass() {
        val codes = TestApp.codes()
        TestApp.store("first", "second")
        val engine = EventEngine(context, guruRepository = ServiceLocator.provideGuruRepository(context))
        TestApp.answer = MockResponse().setResponseCode(500)
        // A 500 answer fails the Single, so the pass emits nothing; the batch still reaches the
        // collector and both rows stay at status 0.
        assertTrue(engine.uploadEvents(25).toList().blockingGet().isEmpty())
        assertEquals(listOf("first", "second"), TestApp.nextRequest().events())
        assertEquals(listOf(0, 0), onDb { it.getAllEvents() }.map { it.status })
        assertEquals(AnalyticsCode.UPLOAD_FAIL.code, codes.last())

        TestApp.answer = MockResponse()
        // With a default 200 answer, the next pass emits one result and the table ends empty.
        assertEquals(1, engine.uploadEvents(25).toList().blockingGet().size)
        assertEquals(0, onDb { it.getAllEvents() }.size)
        assertEquals(AnalyticsCode.UPLOAD_SUCCESS.code, codes.last())
    }
}
