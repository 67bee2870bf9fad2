/*
 * An OkHttp interceptor that sends requests through Cronet when it can. The first intercept in the
 * process builds one CronetInterceptor from the first enabled provider, or finds none, and caches
 * that outcome in the companion. Every later call reuses the cached result, whatever context it
 * carries. Success, a missing provider and an exception are each reported to EventHandler.
 */
package guru.core.analytics.data.api.cronet

import android.content.Context
import com.google.net.cronet.okhttptransport.CronetInterceptor
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import okhttp3.Interceptor
import okhttp3.Response
import org.chromium.net.CronetProvider
import java.io.IOException

/**
 * Sends requests through Cronet when a Cronet provider exists on the device. Without one, requests
 * go on through OkHttp. One engine serves the whole process.
 */
class CastboxCronetInterceptor(private val context: Context?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Without a Cronet engine the request continues down the OkHttp chain unchanged.
        val interceptor = getCronetInterceptor(context) ?: return chain.proceed(chain.request())
        return try {
            interceptor.intercept(chain)
        } catch (e: IOException) {
            // An I/O failure inside Cronet is reported and then rethrown, so the caller still sees
            // the failed call.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CRONET_INTERCEPTOR, e.message)
            throw e
        }
    }

    companion object {
        private var initialized = false
        private var cronetInterceptor: CronetInterceptor? = null

        @Synchronized
        private fun getCronetInterceptor(context: Context?): CronetInterceptor? {
            if (!initialized) {
                // The flag is set before creation, so a failed or null attempt is never retried in
                // this process.
                initialized = true
                cronetInterceptor = createCronetInterceptor(context)
            }
            return cronetInterceptor
        }

        private fun createCronetInterceptor(context: Context?): CronetInterceptor? {
            return try {
                // A null context yields no provider and counts as a failed init.
                val provider = context?.let { CronetProvider.getAllProviders(it).firstOrNull(CronetProvider::isEnabled) }
                if (provider == null) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_FAIL, "no Cronet provider")
                    return null
                }
                CronetInterceptor.newBuilder(provider.createBuilder().build()).build().also {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_SUCCESS, provider.name)
                }
            } catch (e: Throwable) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_EXCEPTION, e.toString())
                null
            }
        }
    }
}
