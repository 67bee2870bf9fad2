/*
 * Passes each upload body straight to whichever analyticsApi the var currently holds.
 */
package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody

class DefaultGuruRepository(override var analyticsApi: AnalyticsApi) : GuruRepository {
    override fun uploadEvents(body: RequestBody): Single<ResponseBody> = analyticsApi.uploadEvents(body)
}
