/*
 * Runs a background upload pass for stored analytics events under WorkManager. createWork sets up
 * logging once per process, then either finishes at once when GuruAnalytics.INSTANCE.forceUpload
 * returns true, or initializes the database and event store and builds a repository from saved
 * preferences. It then validates stored events before uploading them through EventEngine. Every
 * outcome, errors included, is reported as success.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.ListenableWorker.Result
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.log.PersistentTree
import io.reactivex.Single
import timber.log.Timber

class AnalyticsWorker(val context: Context, params: WorkerParameters) : RxWorker(context.applicationContext, params) {
  private fun buildGuruRepository(context: Context): GuruRepository {
    val prefs = PreferencesManager.getInstance(context)
    val dnsMode = prefs.dnsMode ?: 0
    ServiceLocator.setDnsMode(dnsMode)
    val baseUrl = prefs.uploadEventBaseUrl
    Timber.tag("AnalyticsWorker").i("baseUrl: $baseUrl useCompositeDns: $dnsMode")
    baseUrl?.let {
      try {
        val uri = Uri.parse(it)
        val scheme = uri.scheme
        if (scheme != null && scheme.startsWith("http")) {
          return ServiceLocator.provideGuruRepository(context, uri)
        }
      } catch (e: Throwable) {
        Timber.e("[Worker] Invalid base url: $it")
      }
    }
    val ips = prefs.uploadIpAddressList?.split("|")
    if (!ips.isNullOrEmpty()) {
      ServiceLocator.setUploadIpAddress(ips)
    }
    return ServiceLocator.provideGuruRepository(context)
  }

  override fun createWork(): Single<Result> {
    // The shared atomic flag makes sure only one caller plants PersistentTree, even when the
    // worker and GuruAnalyticsImpl run in the same process.
    if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
      Timber.plant(PersistentTree(context, true))
    }
    val forceUpload = GuruAnalytics.INSTANCE.forceUpload("AnalyticsWorker")
    Timber.d("OnWork..forceUpload:$forceUpload")
    if (forceUpload) {
      return Single.just(Result.success())
    }
    GuruAnalyticsDatabase.initialize(context)
    EventInfoStore.initialize(context)
    Timber.d("OnWork..initialized")
    // Validation must finish before the upload starts, because flatMap only subscribes to
    // uploadEvents once validateEvents emits.
    val engine = EventEngine(context, guruRepository = buildGuruRepository(context))
    return engine
      .validateEvents()
      .doOnSuccess { (deleted, reset) -> Timber.d("validateEvents deleted:$deleted reset:$reset") }
      .toFlowable()
      .flatMap {
        engine.uploadEvents(500)
      }
      .map { true }
      .toList()
      .map { Result.success() }
      .onErrorReturn { Result.success() }
  }

  companion object {
    const val WORKER_TAG = "AnalyticsUploader"
    const val WORKER_NAME = "AnalyticsUploader"
  }

}
