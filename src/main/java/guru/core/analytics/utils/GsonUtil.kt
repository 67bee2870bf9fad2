/*
 * Shares one default-configured Gson, which is thread-safe once built.
 */
package guru.core.analytics.utils

import com.google.gson.Gson

/**
 * The one Gson of the library: event JSON, listener messages and the collector's answers.
 */
object GsonUtil {
    val gson: Gson = Gson()
}
