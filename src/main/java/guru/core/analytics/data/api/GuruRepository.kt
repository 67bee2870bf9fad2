/*
 * The upload seam: callers post batches through it, and anyone holding the repository can replace
 * its analyticsApi.
 */
package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody

interface GuruRepository {
    var analyticsApi: AnalyticsApi

    /**
     * Fails when the collector does not accept the batch.
     */
    fun uploadEvents(body: RequestBody): Single<ResponseBody>
}
