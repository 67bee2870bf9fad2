/*
 * Checks that the engine reports lifecycle start and pause codes once the process lifecycle is
 * wired in, and that it stores an "fg" event whose duration covers the time the activity stayed in
 * the foreground. Time passes only through the main looper's idleFor, and main-thread work posted
 * by the engine runs only while the looper idles.
 */
package guru.core.analytics

import android.app.Activity
import android.os.Looper
import guru.core.analytics.TestApp.onDb
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.EventEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    @Test
    fun pauseStoresTheForegroundTime() {
        val context = TestApp.setUp()
        val codes = TestApp.codes()
        // Attached before the engine starts and the activity is built, so the process owner is
        // already watching when the activity resumes.
        ProcessLifecycleTestSupport.attach(context)
        EventEngine(context, guruRepository = ServiceLocator.provideGuruRepository(context)).start(null)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(codes.contains(AnalyticsCode.LIFECYCLE_START.code))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        TestApp.await { codes.contains(AnalyticsCode.EVENT_FG.code) }
        assertTrue(codes.contains(AnalyticsCode.LIFECYCLE_PAUSE.code))
        val fg = onDb { it.getAllEvents() }.single()
        assertEquals("fg", fg.event)
        // Pulls the integer out of the stored JSON's "duration":{"i":N} entry; the range
        // 3000..4000 covers the 3 s idle plus part of the later 800 ms idle.
        val duration = Regex("\"duration\":\\{\"i\":(\\d+)").find(fg.json)!!.groupValues[1].toLong()
        assertTrue("$duration", duration in 3000..4000)
    }
}
