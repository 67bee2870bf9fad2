/*
 * Runs an engine with batches of two against the test collector. The first request carries only a
 * session_active event. The three stored events then arrive as one batch of two and one of one, in
 * either order. Afterwards the table is empty, the stored and session upload counts read three,
 * and the session and success codes have been notified.
 */
package guru.core.analytics

import guru.core.analytics.TestApp.events
import guru.core.analytics.TestApp.onDb
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.EventEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventEngineTest {
    @Test
    fun startUploadsSessionActiveThenStoredEventsInBatches() {
        val context = TestApp.setUp()
        val codes = TestApp.codes()
        TestApp.store("a", "b", "c")
        EventEngine(context, batchLimit = 2, guruRepository = ServiceLocator.provideGuruRepository(context)).start(null)
        assertEquals(listOf("session_active"), TestApp.nextRequest().events())

        val batches = listOf(TestApp.nextRequest().events(), TestApp.nextRequest().events())
        // Sorting the sizes makes the check independent of which batch the collector sees first.
        assertEquals(listOf(1, 2), batches.map { it.size }.sorted())
        assertEquals(listOf("a", "b", "c"), batches.flatten().sorted())
        TestApp.await { onDb { it.getAllEvents() }.isEmpty() && PreferencesManager.getInstance(context).eventCountUploaded == 3 }
        assertEquals(3, GuruAnalyticsAudit.sessionUploaded)
        assertTrue(codes.containsAll(listOf(AnalyticsCode.EVENT_SESSION_ACTIVE.code, AnalyticsCode.UPLOAD_SUCCESS.code)))
    }
}
