/*
 * An OkHttp interceptor that logs through Timber. It writes one line before proceeding, then
 * either a failure line and a rethrow, or a result line with the elapsed milliseconds. The
 * interceptor keeps the Builder itself, so changing the builder after build still changes what it
 * logs.
 */
package guru.core.analytics.data.api.logging

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Logs each request under the request tag and each answer under the response tag, at the given
 * priority.
 */
class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Timber.tag(builder.requestTag).log(builder.priority, "--> ${request.method} ${request.url}")
        // nanoTime is monotonic, so wall-clock changes cannot distort the elapsed time; for
        // example, 12,400,000 ns logs as 12ms because toMillis truncates.
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            Timber.tag(builder.responseTag).log(builder.priority, "<-- HTTP FAILED ${request.url}: $e")
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        Timber.tag(builder.responseTag).log(builder.priority, "<-- ${response.code} ${request.method} ${request.url} (${tookMs}ms)")
        return response
    }

    class Builder {
        internal var level = Level.BASIC
        internal var priority = 0
        internal var requestTag = "Request"
        internal var responseTag = "Response"

        fun setLevel(level: Level) = apply { this.level = level }

        fun log(priority: Int) = apply { this.priority = priority }

        fun request(tag: String) = apply { requestTag = tag }

        fun response(tag: String) = apply { responseTag = tag }

        fun build() = LoggingInterceptor(this)
    }
}
