/*
 * Turns stored rows into one upload body. Each row's json is already a serialized event, so
 * joining the rows with commas inside brackets yields a JSON array without parsing again.
 */
package guru.core.analytics.utils

import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

object ApiParamUtils {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * The events' JSON as one array, gzip-compressed. Should compression fail, the plain JSON is
     * sent and ERROR_ZIP is notified.
     */
    fun generateApiParam(events: List<EventEntity>): RequestBody {
        val json = events.joinToString(",", "[", "]") { it.json }.toByteArray()
        val body = try {
            // use closes the gzip stream, writing its trailer, before toByteArray runs; reading
            // any earlier would give a truncated archive.
            ByteArrayOutputStream().also { out ->
                GZIPOutputStream(out).use { it.write(json) }
            }.toByteArray()
        } catch (e: IOException) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_ZIP, e.message)
            json
        }
        // For example, rows {"a":1} and {} give [{"a":1},{}] before compression.
        return body.toRequestBody(JSON)
    }
}
