/*
 * Keeps one offset: server 10,000 against local 9,000 stores 1,000, and eventAt adds it to local
 * time.
 */
package guru.core.analytics.utils

/**
 * Event times follow the server clock once an answer has calibrated it, and this device's before.
 */
object DateTimeUtils {
    @Volatile
    private var serverOffset = 0L

    fun initServerTime(serverTimeMillis: Long) {
        serverOffset = serverTimeMillis - System.currentTimeMillis()
    }

    fun eventAt(): Long = System.currentTimeMillis() + serverOffset
}
