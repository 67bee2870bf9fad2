/*
 * Builds and caches the network stack for uploading analytics events: one shared GuruRepository
 * wraps a Retrofit AnalyticsApi whose OkHttp client takes its DNS resolver from dnsMode, adds
 * fixed and registered headers, logs, and optionally routes through Cronet. Setters for DNS mode,
 * upload addresses and Cronet are read only when a client is built, so they should be called
 * before provideGuruRepository or updateAnalyticsBaseUrl. Header params are read on every request
 * instead. Each response also calibrates server time from its Date header, and a separate plain
 * client serves the Google DNS API.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import android.os.SystemClock

import guru.core.analytics.data.api.cronet.CastboxCronetInterceptor
import guru.core.analytics.data.api.dns.CompositeDns
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.dns.StaticDns
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

import java.util.concurrent.TimeUnit

object ServiceLocator {

    /**
     * Read by the interceptor on each request, so entries added after the client is built still
     * reach later requests.
     */
    private val headerParams = mutableMapOf<String, String>()
    internal var debug = false
    /**
     * Read when a client is built and on each preloadDns call; changing it does not alter an
     * already built client's resolver.
     */
    private var dnsMode: Int = 0
    fun setDnsMode(dnsMode: Int) {
        this.dnsMode = dnsMode
        GuruAnalyticsAudit.setDnsMode(dnsMode)
    }

    private var uploadIpAddress: List<String>? = null

    @Synchronized
    fun setUploadIpAddress(uploadIpAddress: List<String>?) {
        // Touching compositeDns here initialises it lazily; candidates are pushed only when they
        // differ from its current addresses.
        if (compositeDns.getIpAddress() != uploadIpAddress) {
            compositeDns.setCandidateIpAddress(uploadIpAddress)
        }
        this.uploadIpAddress = uploadIpAddress
    }

    private var isEnabledCronet = false
    fun setCronet(isEnabledCronet: Boolean) {
        this.isEnabledCronet = isEnabledCronet
    }

    @Volatile
    private var guruRepository: GuruRepository? = null

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /**
     * Starts at Long.MAX_VALUE so the first response carrying a Date header is always accepted.
     */
    private var minResponseTime = Long.MAX_VALUE

    // Keeps the server time from the response with the smallest estimated one-way latency.
    private fun calibrationTime(time: Long, headers: Headers?) {
        if (headers == null) return
        // Only a faster response replaces the reference: a 300 ms round trip gives time 150 and
        // sets server time to Date plus 150 ms, and a later 100 ms trip (50) replaces it. A
        // response without a Date header leaves minResponseTime unchanged.
        if (time < minResponseTime) {
            val date = headers.getDate("Date") ?: return
            DateTimeUtils.initServerTime(date.time + time)
            minResponseTime = time
        }
    }

    private fun provideAnalyticsApi(context: Context?, uri: Uri? = null): AnalyticsApi {
        // Base URL priority: explicit uri, then the stored non-empty preference, then the default
        // collector.
        val baseUrl = uri?.toString()
            ?: PreferencesManager.getInstance(context).uploadEventBaseUrl.takeIf { it.isNullOrEmpty().not() }
            ?: "https://collect.analytics.example/"
        return synchronized(this) {
            // If a repository already exists its API is reused and the computed baseUrl is
            // ignored.
            guruRepository?.analyticsApi ?: createAnalyticsApi(context, baseUrl)
        }
    }

    private fun createAnalyticsApi(context: Context?, baseUrl: String): AnalyticsApi {
        val okHttpClient = createOkHttpClient(context)
        return AnalyticsApi.Creator.newInstance(
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(createJsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        )
    }

    fun provideGuruRepository(context: Context, uri: Uri? = null): GuruRepository {
        // Double-checked locking on the @Volatile field. The nested synchronized in
        // provideAnalyticsApi re-enters the same monitor, and since the field is still null it
        // builds a new API.
        return guruRepository ?: synchronized(this) {
            guruRepository ?: createGuruRepository(context, uri)
                .also { guruRepository = it }
        }
    }

    private fun createGuruRepository(context: Context, uri: Uri? = null): GuruRepository {
        val analyticsApi = provideAnalyticsApi(context, uri)
        return DefaultGuruRepository(analyticsApi)
    }

    fun addHeaderParam(key: String, value: String?) {
        // Null or blank values are dropped; a repeated key overwrites the earlier value, and
        // nothing removes a key.
        if (value.isNullOrBlank()) return
        headerParams[key] = value
    }

    private fun createAnalyticsApiInterceptor(): Interceptor {
        return Interceptor {
            val originalRequest = it.request()
            // elapsedRealtime is monotonic, so wall-clock changes cannot distort the measured
            // round trip.
            val requestStart = SystemClock.elapsedRealtime()

            val requestBuilder = originalRequest.newBuilder()
                .addHeader("Content-Encoding", "gzip")
                .addHeader("x_event_type", "event")
            headerParams.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }
            val request = requestBuilder.build()
            try {
                val proceed = it.proceed(request)
                val endTime = SystemClock.elapsedRealtime()
                // Half of the round trip is taken as the one-way latency.
                val time = (endTime - requestStart) / 2
                calibrationTime(time, proceed.headers)
                proceed
            } catch (e: Exception) {
                // The failure is reported and then rethrown so the call still fails for its
                // caller.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_API, e.message)
                throw e
            }
        }
    }

    private fun createCronetInterceptor(context: Context?): Interceptor {
        return CastboxCronetInterceptor(context)
    }

    private fun createOkHttpClient(
        context: Context?,
        readTimeout: Long = 90,
        writeTimeout: Long = 90
    ): OkHttpClient {
        // 1: composite DNS, 2: static addresses, otherwise custom DNS
        val dns: Dns = when (dnsMode) {
            // Mode 1 shares the single lazy CompositeDns, so lookups warmed by preloadDns serve
            // this client. The other modes take the upload addresses as they are at build time.
            1 -> compositeDns
            2 -> StaticDns(uploadIpAddress)
            else -> CustomDns(context, uploadIpAddress)
        }

        val dispatcher = Dispatcher()
        // At most 128 concurrent requests overall and 5 per host.
        dispatcher.maxRequests = 128
        dispatcher.maxRequestsPerHost = 5

        val builder = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .dns(dns)
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .addInterceptor(createAnalyticsApiInterceptor())
            .addInterceptor(createLoggingInterceptor())

        // Added after the logging interceptor, so it runs last in the application interceptor
        // chain.
        if (isEnabledCronet) {
            builder.addInterceptor(createCronetInterceptor(context))
        }
        return builder.build()
    }

    private fun createDnsOkHttpClient(context: Context?): OkHttpClient {
        // Has no custom DNS and no analytics interceptor, so DNS API calls get no event headers
        // and do not calibrate server time.
        return OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(createLoggingInterceptor())
            .build()
    }


    private fun createJsonConvertFactory(): Converter.Factory {
        return GsonConverterFactory.create(GsonUtil.gson)
    }

    private fun createLoggingInterceptor(): Interceptor {
        return LoggingInterceptor.Builder()
            .setLevel(Level.BASIC)
            .log(Platform.INFO)
            .request("AnalyticsRequest")
            .response("AnalyticsResponse")
            .build()
    }

    fun createGoogleDnsApi(context: Context): GoogleDnsApi {
        return GoogleDnsApi.Creator.newInstance(
            Retrofit.Builder()
                .baseUrl("https://dns.google.com/")
                .client(createDnsOkHttpClient(context))
                .addConverterFactory(createJsonConvertFactory())
                .build()
        )
    }


    private val compositeDns by lazy { CompositeDns() }
    fun preloadDns(hostname: String?) {
        Timber.tag("ServiceLocator").i("preloadDns: $hostname")
        // Preloading applies only to composite DNS mode; blank hostnames are ignored.
        if (dnsMode != 1) {
            return
        }
        if (hostname.isNullOrBlank()) return
        // Fire-and-forget on the IO dispatcher; runCatching swallows lookup failures, so callers
        // never see them.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val result = compositeDns.lookup(hostname)
                Timber.tag(CompositeDns.tag).i("preloadDns: $hostname, result: $result")
            }
        }
    }

    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        if (baseUrl.isBlank()) return
        // Does nothing before the repository exists. Otherwise it swaps in an API on a fresh
        // client built with the current DNS, Cronet and address settings.
        guruRepository?.let {
            it.analyticsApi = createAnalyticsApi(context, baseUrl)
        }
    }

}
