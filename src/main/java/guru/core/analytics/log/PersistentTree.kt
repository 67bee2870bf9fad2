/*
 * A Timber tree that appends one line per log entry: a timestamp, the numeric priority, the tag
 * and the message. log is synchronized because SimpleDateFormat and concurrent appends to one file
 * are not thread-safe.
 */
package guru.core.analytics.log

import android.content.Context
import android.util.Log
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends each log line to a file under the app's files dir. Outside debug only INFO and above.
 */
class PersistentTree(context: Context, private val isDebug: Boolean) : Timber.Tree() {
    private val logFile = File(context.filesDir, "guru_analytics.log")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun isLoggable(tag: String?, priority: Int): Boolean = isDebug || priority >= Log.INFO

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // For example, priority 4 with tag Net ends in "4 Net: message".
        logFile.appendText("${dateFormat.format(Date())} $priority $tag: $message\n")
    }
}
