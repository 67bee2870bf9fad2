/*
 * Tracks foreground spans. start stamps the resume time; stop turns the elapsed span into an fg
 * event and writes it to the database on the io scheduler. It then raises the stored and audited
 * totals and notifies EVENT_FG; a failure is only logged.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Measures the time the app spends in the foreground and stores it as an `fg` event on each pause.
 */
class FgHelper(private val context: Context) {
    /**
     * SystemClock.elapsedRealtime() at the last resume, 0 while in the background.
     */
    @Volatile
    private var resumedAt = 0L

    fun ensureInitialized() {
        Timber.d("FgHelper initialized")
    }

    fun start() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // span stays correct.
        resumedAt = SystemClock.elapsedRealtime()
    }

    fun stop() {
        // A stop with no start before it, or a second stop, is ignored because resumedAt is 0.
        if (resumedAt == 0L) return
        val duration = SystemClock.elapsedRealtime() - resumedAt
        resumedAt = 0L
        // The event is derived on the calling thread, so its timestamp is the pause time, not the
        // write time.
        val eventEntity = EventInfoStore.deriveEvent(EventItem("fg", eventValue = mapOf("duration" to duration)), importance = 5)
        Completable.fromAction {
            GuruAnalyticsDatabase.instance.eventDao().addEvent(eventEntity)
            val preferencesManager = PreferencesManager.getInstance(context)
            // Read-modify-write on the stored count: a stored 4 becomes 5, and an absent count
            // becomes 1.
            val eventCountAll = (preferencesManager.eventCountAll ?: 0) + 1
            preferencesManager.eventCountAll = eventCountAll
            with(GuruAnalyticsAudit) {
                total = eventCountAll
                sessionTotal += 1
            }
        }.subscribeOn(Schedulers.io())
            .subscribe({
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf("duration" to duration))
            }) { Timber.e(it, "fg event not stored") }
    }
}
