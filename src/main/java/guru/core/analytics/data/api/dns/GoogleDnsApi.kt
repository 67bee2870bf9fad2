/*
 * Binds GET resolve with name and type query parameters. Gson maps the JSON Answer array into
 * DnsAnswer rows, each holding a numeric record type and its data string; answer is null when the
 * array is absent.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Google's DNS-over-HTTPS JSON API.
 */
interface GoogleDnsApi {
    @GET("resolve")
    fun resolve(@Query("name") name: String, @Query("type") type: String): Call<DnsResponse>

    data class DnsResponse(@SerializedName("Answer") val answer: List<DnsAnswer>?)

    data class DnsAnswer(@SerializedName("type") val type: Int, @SerializedName("data") val data: String)

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi = retrofit.create(GoogleDnsApi::class.java)
    }
}
