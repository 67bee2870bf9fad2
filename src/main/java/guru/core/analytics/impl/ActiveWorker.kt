/*
 * WorkManager job that uploads a single session_active event. createWork plants the persistent
 * logger once, builds an audit map from GuruAnalyticsAudit counters and stored ids, derives an
 * event, and uploads it through a repository configured from saved preferences. On success it logs
 * the event locally, notifies listeners and marks the session activated. On any error it notifies
 * listeners and asks WorkManager to retry.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.ApiParamUtils
import io.reactivex.Single
import timber.log.Timber

internal class ActiveWorker(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {

    /**
     * Chooses the endpoint from preferences. A saved base URL whose scheme starts with "http"
     * wins. Otherwise the saved pipe-separated IP list is applied (e.g. "a|b" becomes [a, b]) and
     * the default repository is returned.
     */
    private fun buildGuruRepository(): GuruRepository {
        val preference = PreferencesManager.getInstance(context)
        val dnsMode = preference.dnsMode ?: 0
        // The DNS mode is set before either repository path is taken, so it applies to both. A
        // missing value defaults to 0.
        ServiceLocator.setDnsMode(dnsMode)

        val remoteBaseUrl = preference.uploadEventBaseUrl
        if (remoteBaseUrl != null) {
            val connectRes = runCatching {
                val parsedBaseUrl = Uri.parse(remoteBaseUrl)
                // 验证baseUrl scheme是否合法
                if (parsedBaseUrl.scheme?.startsWith("http") == true) {
                    // This non-local return exits buildGuruRepository directly from inside
                    // runCatching. A parse failure or a non-http scheme falls through to the
                    // default path.
                    return ServiceLocator.provideGuruRepository(context, parsedBaseUrl)
                }
            }
            if (connectRes.isFailure) {
                Timber.w( "[Worker] Invalid base url: $remoteBaseUrl")
            }
        }

        val ips = preference.uploadIpAddressList?.split("|")
        if (!ips.isNullOrEmpty()) {
            ServiceLocator.setUploadIpAddress(ips)
        }

        Timber.tag("ActiveWorker").i(
            "baseUrl: ${remoteBaseUrl} useCompositeDns: $dnsMode uploadIpAddress:$ips"
        )

        return ServiceLocator.provideGuruRepository(context)
    }

    override fun createWork(): Single<Result> {
        // compareAndSet on the shared flag lets only one caller plant the tree while the flag is
        // still false.
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
            Timber.plant(PersistentTree(context = context, isDebug = true))
        }
        Timber.d("Active OnWork...")

        val auditMap = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to EventInfoStore.getId("uid").orEmpty(),
            "fid" to EventInfoStore.getId("firebaseId").orEmpty(),
            "method" to "worker",
            "server" to GuruAnalyticsAudit.serverIp,
        )
        val sessionActiveEventItem = EventItem(
            "session_active", "success", null, null, auditMap
        )
        EventInfoStore.initialize(context)
        val eventEntity = EventInfoStore.deriveEvent(sessionActiveEventItem, 5)
        return buildGuruRepository().uploadEvents(ApiParamUtils.generateApiParam(listOf(eventEntity)))
            .map {
                Result.success()
            }
            .doOnSuccess {
                Timber.d("active success! $it")
                EventEngine.logEvent(eventEntity)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_SESSION_ACTIVE)
                EventEngine.sessionActivated = true
            }
            .onErrorReturn { throwable: Throwable ->
                Timber.e("active error! $throwable")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_SESSION_START_ERROR, throwable.message)
                // Errors are turned into Result.retry, so the Single never fails and WorkManager
                // reschedules the work instead.
                Result.retry()
            }
    }


    companion object {
        /**
         * 任务的TAG
         */
        internal const val WORKER_TAG = "SessionActive"

        /**
         * 任务的名称
         */
        internal const val WORKER_NAME = "SessionActive"
    }

}
