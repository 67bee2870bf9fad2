/*
 * Runs the SDK's workers through WorkManager's test driver against the local collector.
 * ActiveWorkerTest starts an engine offline and steps its queued session work through one failing
 * run and one succeeding run. AnalyticsWorkerTest runs the upload worker with no engine, then
 * again while an engine runs. The base class sets up the fixture as each test instance is built,
 * before its test method runs.
 */
package guru.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.TestApp.events
import guru.core.analytics.TestApp.onDb
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.AnalyticsWorker
import guru.core.analytics.impl.EventEngine
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The host's part: WorkManager runs the workers. Each class runs in a JVM of its own, so no engine
 * of one test runs in another.
 */
abstract class WorkerTest {
    /**
     * Runs in the constructor, so every test instance gets a fresh setUp.
     */
    protected val context = TestApp.setUp()
    protected val workManager = WorkManager.getInstance(context)

    /**
     * Blocks on the future, and the !! fails the test if no work has that id.
     */
    protected fun info(id: UUID): WorkInfo = workManager.getWorkInfoById(id).get()!!

    protected fun engine() = EventEngine(context, guruRepository = ServiceLocator.provideGuruRepository(context))
}

@RunWith(RobolectricTestRunner::class)
class ActiveWorkerTest : WorkerTest() {
    @Test
    fun offlineStartEnqueuesActiveWorkerThatRetriesUntilUploaded() {
        val codes = TestApp.codes()
        // With no active network, start queues unique work named SessionActive instead of sending
        // at once.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        engine().start(null)
        val work = workManager.getWorkInfosForUniqueWork("SessionActive").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // The driver runs the work only after its constraints and initial delay are marked as met.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // A 503 from the collector makes this first run fail.
        TestApp.answer = MockResponse().setResponseCode(503)
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
        assertEquals(listOf("session_active"), TestApp.nextRequest().events())
        // The failed run leaves one attempt counted and puts the work back in the queue for a
        // retry.
        TestApp.await { info(work.id).runAttemptCount == 1 && info(work.id).state == WorkInfo.State.ENQUEUED }

        TestApp.answer = MockResponse()
        // The retry must be released through the driver again before it runs.
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
        assertEquals(listOf("session_active"), TestApp.nextRequest().events())
        TestApp.await { info(work.id).state == WorkInfo.State.SUCCEEDED }
        // Both the earlier error and the final success were reported to listeners.
        assertTrue(codes.containsAll(listOf(AnalyticsCode.ERROR_SESSION_START_ERROR.code, AnalyticsCode.EVENT_SESSION_ACTIVE.code)))
    }

}

@RunWith(RobolectricTestRunner::class)
class AnalyticsWorkerTest : WorkerTest() {
    @Test
    fun analyticsWorkerUploadsItselfOrForcesTheRunningEngine() {
        // Stored before any engine exists, so the worker below has to upload it itself.
        TestApp.store("pending")
        val alone = OneTimeWorkRequest.from(AnalyticsWorker::class.java)
        workManager.enqueue(alone).result.get()
        TestApp.await { info(alone.id).state == WorkInfo.State.SUCCEEDED }
        assertEquals(listOf("pending"), TestApp.nextRequest().events())
        // A successful upload deletes the row that was sent.
        assertTrue(onDb { it.getAllEvents() }.isEmpty())

        engine().start(null)
        assertEquals(listOf("session_active"), TestApp.nextRequest().events())
        TestApp.store("forced")
        // The same worker runs again, but this time an engine is running.
        val forcing = OneTimeWorkRequest.from(AnalyticsWorker::class.java)
        workManager.enqueue(forcing).result.get()
        TestApp.await { info(forcing.id).state == WorkInfo.State.SUCCEEDED }
        // The row is still stored when the worker succeeds, so the worker finishes before the row
        // is sent in the request below.
        assertEquals(1, onDb { it.getAllEvents() }.size)
        assertEquals(listOf("forced"), TestApp.nextRequest().events())
    }
}
