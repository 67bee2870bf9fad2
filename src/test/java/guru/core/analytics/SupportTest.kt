/*
 * Tests each SDK support piece on its own: the listener registry, the time anchors, the
 * connectivity wrapper with its network monitor, and the file-backed Timber tree. Time and system
 * services come from Robolectric shadows rather than real clocks and networks, so the expected
 * values are exact.
 */
package guru.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.AnchorAt
import guru.core.analytics.impl.ConnectionStateMonitor
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.Connectivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import timber.log.Timber
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @Test
    fun listenersHearMapsAsJsonUntilRemoved() {
        val heard = mutableListOf<String?>()
        val listener: (Int, String?) -> Unit = { code, msg -> heard.add("$code $msg") }
        EventHandler.INSTANCE.addEventHandler(listener)
        // The same listener is registered twice, yet only one line appears below, so a duplicate
        // add delivers each code once.
        EventHandler.INSTANCE.addEventHandler(listener)
        assertTrue(EventHandler.INSTANCE.hasListener())
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, mapOf("count" to 2))
        EventHandler.INSTANCE.removeEventHandler(listener)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, "lost")
        // The map argument arrives as JSON text next to the code of UPLOAD_SUCCESS, and nothing
        // arrives from UPLOAD_FAIL, which is sent after removal.
        assertEquals(listOf("13 {\"count\":2}"), heard)
        EventHandler.INSTANCE.addEventHandler(listener)
        EventHandler.INSTANCE.clearEventHandler()
        assertFalse(EventHandler.INSTANCE.hasListener())
    }

    @Test
    fun anchorsMeasureElapsedTime() {
        AnchorAt.recordAt(AnchorAt.SDK_INIT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        AnchorAt.recordAt(AnchorAt.SDK_INIT_COMPLETED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Timeline: SDK_INIT is recorded at t, SDK_INIT_COMPLETED at t+300 and now is t+500. The
        // exact values hold because idleFor advances the clock that AnchorAt reads.
        assertEquals(300, AnchorAt.diffAt(AnchorAt.SDK_INIT, AnchorAt.SDK_INIT_COMPLETED))
        assertEquals(500, AnchorAt.elapsedAt(AnchorAt.SDK_INIT))
        // An anchor that was never recorded counts as now when it is the end (500 - 300 = 200),
        // and it gives 0 when its own elapsed time is asked.
        assertEquals(200, AnchorAt.diffAt(AnchorAt.SDK_INIT_COMPLETED, "NEVER"))
        assertEquals(0, AnchorAt.elapsedAt("NEVER"))
    }

    @Test
    fun connectivityFollowsTheManagerAndBindsTheMonitor() {
        val context = TestApp.setUp()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = Connectivity.of(context)
        // The default shadow manager reports an active network, and clearing it makes the check
        // fail.
        assertTrue(connectivity.isNetworkAvailable())
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(connectivity.isNetworkAvailable())

        connectivity.bind()
        // bind registers exactly one network callback, and that callback is the
        // ConnectionStateMonitor.
        val monitor = shadowOf(manager).networkCallbacks.single() as ConnectionStateMonitor
        val changes = monitor.getNetworkChanged().test()
        val network: Network = ShadowNetwork.newInstance(7)
        monitor.onAvailable(network)
        monitor.onLost(network)
        // Three values arrive in order, across the subscription and the two callbacks.
        changes.assertValues(1, 2, 3)
    }

    @Test
    fun persistentTreeAppendsLinesToItsFile() {
        val context = TestApp.setUp()
        Timber.plant(PersistentTree(context, isDebug = false))
        Timber.tag("Test").i("kept line")
        Timber.tag("Test").d("debug line")
        Timber.uprootAll()
        // Exactly one .log file must exist in filesDir, because single throws otherwise.
        val log = context.filesDir.listFiles()!!.single { it.name.endsWith(".log") }.readText()
        // 4 is the android.util.Log priority for INFO; the debug line is absent because the tree
        // was planted with isDebug = false.
        assertTrue(log, log.contains("4 Test: kept line"))
        assertFalse(log.contains("debug line"))
    }
}
