/*
 * Shared fixture for the Robolectric tests: setUp wires WorkManager with a synchronous executor,
 * the Room database and the event store, and points the upload URL at a local MockWebServer. Tests
 * then start an engine, read what reaches the collector with nextRequest, and collect listener
 * codes with codes. await is the one waiting loop, and it keeps idling the main looper so work
 * posted there can run while the test thread polls.
 */
package guru.core.analytics

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.EventHandler
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * The app's part in tests: WorkManager, the database, the store and the collector's URL.
 */
object TestApp {
    /** What the collector answers to every request. */
    @Volatile
    var answer = MockResponse()

    /** One collector on this machine for the whole test class (each class runs in its own JVM). */
    val collector: MockWebServer by lazy {
        // The dispatcher reads answer on every request, so a test can switch the reply between
        // uploads.
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer
            }
            // Port 0 lets the system pick a free port, and url("/") in setUp then carries that
            // port.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    fun setUp(): Context {
        val context = RuntimeEnvironment.getApplication()
        // SynchronousExecutor runs each worker on the thread that triggers it, so work states can
        // be polled right afterwards.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        GuruAnalyticsDatabase.initialize(context)
        EventInfoStore.initialize(context)
        // Every upload made during the tests is sent to the local collector.
        PreferencesManager.getInstance(context).uploadEventBaseUrl = collector.url("/").toString()
        return context
    }

    fun nextRequest(): RecordedRequest {
        var request: RecordedRequest? = null
        // Each poll waits at most 50 ms for a request; await then idles the looper and sleeps
        // before the next poll, up to its 20 s limit.
        await { collector.takeRequest(50, TimeUnit.MILLISECONDS).also { request = it } != null }
        return request!!
    }

    /** The codes that the listeners hear, in order. */
    fun codes(): MutableList<Int> = CopyOnWriteArrayList<Int>().also { codes ->
        EventHandler.INSTANCE.addEventHandler { code, _ -> codes.add(code) }
    }

    /** Room refuses the main thread, which is the test's. */
    fun <T> onDb(block: (EventDao) -> T): T =
        Executors.newSingleThreadExecutor().submit<T> { block(GuruAnalyticsDatabase.instance.eventDao()) }.get()

    /**
     * Inserts one row per name through the DAO, on onDb's worker thread.
     */
    fun store(vararg names: String) = onDb { dao -> dao.addEvents(names.map { EventInfoStore.deriveEvent(EventItem(it), 5) }) }

    /**
     * The condition is checked before the deadline, so a condition that is already true returns at
     * once. Otherwise it throws IllegalStateException once the seconds have passed; for example,
     * 20 sets a deadline 20 000 ms ahead.
     */
    fun await(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "not reached in $seconds s" }
            // Runs whatever the code under test posted to the main thread; without this,
            // conditions waiting on main-thread work would time out.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** The event names of an upload. */
    fun RecordedRequest.events(): List<String> = Regex("\"event\":\"(\\w+)\"")
        .findAll(GZIPInputStream(body.inputStream()).reader().readText()).map { it.groupValues[1] }.toList()
}
