/*
 * A Retrofit interface for uploading to the collector; the POST path "." resolves against the
 * Retrofit base URL, so the Creator's Retrofit must point at the collector.
 */
package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsApi {
    /**
     * Posts a batch to the collector's base URL; an answer other than 2xx fails the Single.
     */
    @POST(".")
    fun uploadEvents(@Body body: RequestBody): Single<ResponseBody>

    object Creator {
        fun newInstance(retrofit: Retrofit): AnalyticsApi = retrofit.create(AnalyticsApi::class.java)
    }
}
