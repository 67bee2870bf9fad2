/*
 * Null-tolerant helpers. One closes a stream and logs any exception instead of throwing it. One
 * tests for a substring while ignoring case. One URL-encodes a string and treats null as empty.
 */
package guru.core.analytics.ext

import java.io.Closeable
import java.net.URLEncoder
import java.nio.charset.Charset

import timber.log.Timber

internal fun Closeable?.closeQuietly() {
    try {
        this?.close()
    } catch (e: Exception) {
        Timber.d(e)
    }
}

/**
 * Two nulls count as a match, and a single null never matches.
 */
internal fun String?.containsCaseInsensitive(other: String?): Boolean {
    return when {
        this == null && other == null -> {
            true
        }

        this == null || other == null -> {
            false
        }

        else -> {
            toLowerCase().contains(other.toLowerCase())
        }
    }
}

internal fun String?.getUrlEncoded(): String {
    return if (Charset.isSupported("UTF-8")) {
        URLEncoder.encode(this ?: "", "UTF-8")
    } else {
        URLEncoder.encode(this ?: "")
    }
}
