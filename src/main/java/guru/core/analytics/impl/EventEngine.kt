/*
 * Uploads analytics events that are stored in the local database. start() runs once: it deletes
 * expired events, binds connectivity, reports a session_active event (directly, or through a
 * WorkManager job when offline) and, after an optional delay, starts the polling pipeline. Polling
 * joins a periodic timer with EventSink's force signal. When uploads are enabled and the network
 * is up, uploadEvents loads and marks up to 256 rows on dbScheduler, splits them into batches of
 * batchLimit and uploads each batch. Uploaded batches are deleted and failed ones go to
 * updateEventDefault. Counters live in PreferencesManager and GuruAnalyticsAudit, and each outcome
 * is reported through an EventHandler code.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Constraints
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.Connectivity
import guru.core.analytics.utils.DateTimeUtils
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.min
import timber.log.Timber

/**
 * batchLimit sets the events per upload request and is the divisor in splitEntities, so it is
 * expected to be positive. uploadPeriodInSeconds spaces the timer ticks, and eventExpiredInDays
 * sets the age cutoff used by validateEvents.
 */
class EventEngine(
    private val context : Context,
    private val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds : Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val guruRepository: GuruRepository
) {
    /**
     * Set to SystemClock.elapsedRealtime() after each successful batch upload, so it counts from
     * boot and is unaffected by wall-clock changes.
     */
    private var latestValidActionTs: Long = 0L

    private val preferencesManager: PreferencesManager by lazy {
        PreferencesManager.getInstance(context)
    }

    /**
     * Created on first use, which is connectivity.bind() in start() or a poll tick.
     */
    private val connectivity: Connectivity by lazy {
        Connectivity.of(context)
    }

    private val lifecycleMonitor = AppLifecycleMonitor(context)

    private var compositeDisposable = CompositeDisposable()

    /**
     * compareAndSet in start() flips this once, so a second start() call does nothing.
     */
    internal val started = AtomicBoolean(false)

    /**
     * Read on every trigger tick, so a change made through setEnableUpload applies from the next
     * tick on.
     */
    private var enableUpload = true

    /**
     * ExistingWorkPolicy.KEEP drops this request while a job with the same name is pending or
     * running, so repeated failures never stack workers. The job waits 5 s and a connected
     * network, and a retry backs off linearly by 1 minute.
     */
    private fun dispatchActiveWorker() {
        Timber.d("dispatchActiveWorker...")

        // one-time active event once the network is connected
        val workRequest = OneTimeWorkRequest.Builder(ActiveWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
            .addTag(ActiveWorker.WORKER_TAG)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(5, TimeUnit.SECONDS)
            .build()
        // WorkManager.getInstance can throw when WorkManager is not initialized, so failures are
        // logged and never abort start().
        try {
            val instance = WorkManager.getInstance(context)
            instance.enqueueUniqueWork(
                ActiveWorker.WORKER_NAME,
                ExistingWorkPolicy.KEEP,
                workRequest
            )
        } catch (e: Throwable) {
            Timber.tag("EventEngine").i("dispatchActiveWorker error: $e")
        }
    }

    /**
     * Sends the session_active event straight to the repository without storing it in the
     * database. It carries the audit counters and ids with importance 5. Because onErrorReturn
     * turns any failure into false, the bare subscribe() never receives an error.
     */
    private fun logSessionActive() {
        val map = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to (EventInfoStore.getId("uid") ?: ""),
            "fid" to (EventInfoStore.getId("firebaseId") ?: ""),
            "method" to "start",
            "server" to GuruAnalyticsAudit.serverIp
        )
        val eventEntity = EventInfoStore.deriveEvent(
            EventItem(
                "session_active",
                "success",
                eventValue = map
            ),
            importance = 5
        )

        val events = listOf(eventEntity)
        val body = ApiParamUtils.generateApiParam(events)

        val observable = guruRepository.uploadEvents(body)
            .map{true}
            .doOnSuccess {
                Timber.d("active success! $it")
                logEvent(eventEntity)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_SESSION_ACTIVE)
                sessionActivated = true
            }
            .onErrorReturn {
                Timber.d("active error! $it")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_SESSION_START_ERROR, it.message)
                // After any active report has succeeded in this process, a later failure no longer
                // schedules the fallback worker.
                if (!sessionActivated) {
                    dispatchActiveWorker()
                }
                false
            }
        observable.subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun pollEvents() {
        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")
        // Emits first after 5 s and then every uploadPeriodInSeconds, e.g. at 5, 50, 95 s with the
        // default of 45.
        val autoTrigger: Flowable<Long> = Flowable.interval(5, uploadPeriodInSeconds, TimeUnit.SECONDS).share()

        val forceTrigger: Flowable<Unit> = EventSink.getForceFlowable().map {
            logDebug("Force Trigger: $it")
        }

        // combineLatest emits only after both the timer and the force flowable have emitted once,
        // and then again on each new item from either.
        val autoUploadWithForce: Flowable<Boolean> = Flowable.combineLatest(autoTrigger, forceTrigger) { _, _ ->
            val networkAvailable = try {
                connectivity.isNetworkAvailable()
            } catch (e: Throwable) {
                // If the connectivity check throws, the last value recorded in the audit is
                // reused.
                logInfo("networkAvailable error: $e")
                GuruAnalyticsAudit.networkAvailable
            }

            with(GuruAnalyticsAudit) {
                this.networkAvailable = networkAvailable

                // This is float division, so a sessionTotal of 0 gives NaN or Infinity instead of
                // throwing. percentage and ignoreAvailable only feed the log line, and the
                // decision is enableUpload && networkAvailable.
                val percentage = sessionUploaded.toFloat() / sessionTotal
                val ignoreAvailable = !uploadReady && percentage < 0.6
                logDebug("enableUpload:$enableUpload && (network:$networkAvailable || ignoreAvailable: ($ignoreAvailable)[uploaded($uploaded) / total($total) = $percentage])")

                enableUpload && networkAvailable
            }
        }

        // Each true tick loads up to 256 rows no matter what batchLimit is. flatMap lets ticks
        // overlap, but every load runs on the single-threaded dbScheduler.
        compositeDisposable.add(
            autoUploadWithForce
                .filter { it }
                .flatMap { uploadEvents(256) }
                .subscribe()
        )
    }

    /**
     * Errors are already mapped to (-1, -1) inside validateEvents, so the error callback only
     * logs.
     */
    private fun prepare() {
        compositeDisposable.add(
            validateEvents().subscribe({
                Timber.d("validateEvents deleted:${it.first} reset:${it.second}")
            }) { it: Throwable -> Timber.d(it) }
        )
    }

    /**
     * Example: 60 events with batchLimit 25 gives ceil(2.4) = 3 batches, indices 0–24, 25–49 and
     * 50–59. An empty list yields no batches. Each batch is a subList view over the input.
     */
    private fun splitEntities(events: List<EventEntity>): Flowable<List<EventEntity>> {
        val eventSize = events.size
        val batchCount = ceil(eventSize.toDouble() / batchLimit.toDouble()).toInt()
        val eventsBatch = ArrayList<List<EventEntity>>(batchCount)
        for (i in 0 until batchCount) {
            eventsBatch.add(events.subList(i * batchLimit, min(eventSize, batchLimit * (i + 1))))
        }

        return Flowable.fromIterable(eventsBatch)
    }

    private fun startWork() {
        Timber.d("startWork")
        pollEvents()
        Timber.d("UploadEventDaemon started!!")
    }

    /**
     * Uploads one batch and emits it on success or an empty list on failure. The caller deletes
     * only what is emitted, so a failed batch stays in the database.
     */
    private fun uploadEventsInternal(events: List<EventEntity>): Single<List<EventEntity>> {
        val eventSize = events.size
        val body = ApiParamUtils.generateApiParam(events)

        // Because of observeOn, the success and error handlers below, including their database
        // calls, run on dbScheduler.
        val observable = guruRepository.uploadEvents(body)
            .map{true}
            .observeOn(dbScheduler)
            .doOnSuccess {
                // A missing stored count counts as 0, e.g. stored 100 plus a batch of 25 stores
                // 125.
                val eventCountUploaded = (preferencesManager.eventCountUploaded ?: 0) + eventSize
                preferencesManager.eventCountUploaded = eventCountUploaded
                with(GuruAnalyticsAudit) {
                    uploaded = eventCountUploaded
                    sessionUploaded += eventSize
                }
                val map = mapOf(
                    "count" to eventSize,
                    "eventNames" to events.joinToString(",") { it.event },
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )
                logDebug("uploadEvents success: $map")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, map)
                latestValidActionTs = SystemClock.elapsedRealtime()
            }
            .onErrorReturn {
                // The failed batch is handed to updateEventDefault before UPLOAD_FAIL is reported.
                // The stream then continues with false instead of an error.
                GuruAnalyticsDatabase.instance.eventDao().updateEventDefault(events)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                false
            }
        return observable.map {
            if (it) events
            else emptyList()
        }
    }

    /**
     * 만료된 이벤트를 삭제처리 하고 (삭제, 리셋) 결과를 반환한다.
     * 수신일이 eventExpiredInDays 일을 초과하는 이벤트를 삭제처리 한다.
     */
    internal fun validateEvents(): Single<Pair<Int, Int>> {
        // Runs the deletion on dbScheduler and emits the (deleted, reset) pair from
        // deleteExpiredEvents.
        val singleObservable = Single.create<Pair<Int, Int>> { emitter ->
            val eventAt = DateTimeUtils.eventAt()
            // The L makes the arithmetic Long. 7 days gives 604,800,000 ms, and about 25 days or
            // more would overflow Int.
            val date = eventAt - 60 * 60 * 24 * 1000L * eventExpiredInDays

            Timber.d("validateEvents $eventAt $date $eventExpiredInDays")

            val deleted: Pair<Int, Int> = GuruAnalyticsDatabase.instance.eventDao().deleteExpiredEvents(date)

            // Counters and DELETE_EXPIRED change only when at least one row was deleted; the
            // second pair value is only passed on.
            if (deleted.first > 0) {
                val eventCountDeleted = (preferencesManager.eventCountDeleted ?: 0) + deleted.first
                preferencesManager.eventCountDeleted = eventCountDeleted
                with(GuruAnalyticsAudit) {
                    this.deleted = eventCountDeleted
                    sessionDeleted += deleted.first
                }
                val map = mapOf(
                    "expiredCount" to deleted.first,
                    "allDeleteCount" to preferencesManager.eventCountDeleted
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.DELETE_EXPIRED, map)
            }

            emitter.onSuccess(deleted)
        }.subscribeOn(dbScheduler)

        return singleObservable.onErrorReturn {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DELETE_EXPIRED, it.message)
            Pair(-1, -1)
        }
    }

    /**
     * Reads the persisted counters on every access, treating missing values as 0.
     */
    val eventsStatics: EventStatistic
        get() {
            val eventAll: Int = preferencesManager.eventCountAll ?: 0
            val eventDeleted = preferencesManager.eventCountDeleted ?: 0
            val eventUploaded = preferencesManager.eventCountUploaded ?: 0
            return EventStatistic(eventAll, eventDeleted, eventUploaded)
        }

    /**
     * Takes effect on the next trigger tick. An upload already running is not stopped.
     */
    fun setEnableUpload(enableUpload: Boolean) {
        this.enableUpload = enableUpload
        val map = mapOf(
            "enable" to enableUpload
        )
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ENABLE_UPLOAD, map)
    }

    fun start(startUploadDelayInSecond: Long?) {
        if (started.compareAndSet(false, true)) {
            AnchorAt.recordAt(AnchorAt.SESSION_START)

            prepare()
            // call it once!!
            connectivity.bind()

            // start session monitor
            lifecycleMonitor.initialize()
            // Connectivity errors are caught, so the delayed upload work below is still scheduled.
            try {
                if (connectivity.isNetworkAvailable()) {
                    logSessionActive()
                    logDebug("[1] session started!")
                } else {
                    dispatchActiveWorker()
                    logDebug("dispatchActiveWorker!")
                }
            } catch (e: Throwable) {
                logDebug("session started error!")
            }
            // Runs on the shared single-thread scheduler after the delay, where null means no
            // delay. Polling therefore begins only after this delay.
            scheduler.scheduleDirect({
                EventSink.start()
                startWork()
                val map = mapOf(
                    "startUploadDelayInSecond" to startUploadDelayInSecond
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.STATE_START_WORK, map)
            }, startUploadDelayInSecond ?: 0, TimeUnit.SECONDS)
            // Set right away, before the delayed work has run.
            GuruAnalyticsAudit.engineInitialized = true
        }
    }

    /**
     * The parameter shadows the field batchLimit. Setting uploadReady turns off the
     * ignoreAvailable hint in the poll log.
     */
    internal fun uploadEvents(batchLimit: Int): Flowable<List<EventEntity>> {
        val eventDao: EventDao = GuruAnalyticsDatabase.instance.eventDao()
        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEvents: $batchLimit")
        return Flowable.just(batchLimit)
                .map{ eventDao.loadAndMarkUploadEvents(it) }
                .onErrorReturn {
                    try {
                    // A failed load is retried once with the field batchLimit (25 by default). If
                    // the retry also fails, ERROR_LOAD_MARK carries the first error's message and
                    // an empty list is emitted, which the next filter drops.
                    eventDao.loadAndMarkUploadEvents(this.batchLimit)}
                    catch (e: Throwable) {
                        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_LOAD_MARK, it.message)
                        emptyList()
                    }
                }
                .filter { n: List<EventEntity> -> !n.isEmpty() }
                .subscribeOn(dbScheduler)
                .observeOn(scheduler)
                .concatMap(this::splitEntities)
                .flatMapSingle(this::uploadEventsInternal)
                .filter { n: List<EventEntity> -> !n.isEmpty() }
                .doOnNext {
                    // This runs on dbScheduler, where uploadEventsInternal emits, so deletes are
                    // serialized with the other database work.
                    eventDao.deleteEvents(it)
                    if (GuruAnalytics.INSTANCE.isDebug()) it.forEach(::logEvent)
                }
    }

    companion object {
        private const val TAG = "UploadEvents"
        /**
         * Both schedulers are shared by every instance. scheduler runs the delayed start and batch
         * splitting, and dbScheduler serializes database access.
         */
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        private val dbScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        /**
         * SimpleDateFormat is not thread-safe, so logEvent formats inside
         * synchronized(dateTimeFormatter).
         */
        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS = 45L
        const val DEFAULT_BATCH_LIMIT = 25
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        const val SESSION_ACTIVE_INTERVAL = 15 * 60 * 1000 // 15 mins

        /**
         * Volatile because it is written on an io thread in logSessionActive and read on whichever
         * thread a later failure arrives.
         */
        @Volatile
        var sessionActivated = false

        fun logDebug(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) Timber.tag(TAG).d(message, args)
        }

        fun logInfo(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) Timber.tag(TAG).i(message, args)
        }

        fun logEvent(eventEntity: EventEntity) {
            // Priority 10000 is above every android.util.Log level, so Timber trees that filter by
            // priority still pass it.
            Timber.log(10000, "[${synchronized(dateTimeFormatter) { dateTimeFormatter.format(eventEntity.at) }}] ${eventEntity.event} ${eventEntity.json}")
        }
    }
}
