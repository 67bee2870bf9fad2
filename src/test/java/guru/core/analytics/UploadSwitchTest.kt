/*
 * Checks that forceUpload needs both a running engine and an enabled upload. It refuses with no
 * engine, accepts but sends nothing while upload is disabled, and sends the held event once upload
 * is re-enabled.
 */
package guru.core.analytics

import guru.core.analytics.TestApp.events
import guru.core.analytics.TestApp.onDb
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.EventEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadSwitchTest {
    @Test
    fun forceUploadsOnlyWhileAnEngineRunsAndUploadIsEnabled() {
        val context = TestApp.setUp()
        // No engine exists yet, so this returns false.
        assertFalse(GuruAnalytics.INSTANCE.forceUpload("no engine"))
        val codes = TestApp.codes()
        val engine = EventEngine(context, guruRepository = ServiceLocator.provideGuruRepository(context))
        engine.setEnableUpload(false)
        engine.start(null)
        // The session_active request goes out even with upload disabled.
        assertEquals(listOf("session_active"), TestApp.nextRequest().events())
        TestApp.store("held")
        // Lets the stored row sit past the engine's first timer tick, so the engine has had a
        // chance to send it.
        Thread.sleep(6000) // past the first timer tick
        assertTrue(GuruAnalytics.INSTANCE.forceUpload("disabled"))
        // Nothing may reach the collector within 2 s.
        assertNull(TestApp.collector.takeRequest(2, TimeUnit.SECONDS))

        engine.setEnableUpload(true)
        assertTrue(GuruAnalytics.INSTANCE.forceUpload("enabled"))
        assertEquals(listOf("held"), TestApp.nextRequest().events())
        TestApp.await { onDb { it.getAllEvents() }.isEmpty() && engine.eventsStatics.uploaded == 1 }
        // codes was attached before the engine, so the switch made at setEnableUpload(false) is
        // the first code heard.
        assertEquals(AnalyticsCode.ENABLE_UPLOAD.code, codes.first())
    }
}
