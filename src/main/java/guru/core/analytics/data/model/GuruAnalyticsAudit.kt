/*
 * In-memory diagnostics shared across threads, none of which persist past the process. volatile
 * makes each write visible to other threads, but it does not make a read-then-write such as
 * sessionTotal += 1 atomic.
 */
package guru.core.analytics.data.model

/**
 * What this process has seen: counters, the state of the engine and the collector's address.
 */
object GuruAnalyticsAudit {
    @Volatile
    private var dnsMode = 0

    fun setDnsMode(dnsMode: Int) {
        this.dnsMode = dnsMode
    }

    @Volatile
    var uploaded = 0
    @Volatile
    var total = 0
    @Volatile
    var deleted = 0
    @Volatile
    var sessionUploaded = 0
    @Volatile
    var sessionTotal = 0
    @Volatile
    var sessionDeleted = 0
    @Volatile
    var networkAvailable = false
    @Volatile
    var uploadReady = false
    @Volatile
    var engineInitialized = false

    /**
     * The address that the collector's name last resolved to, empty until then.
     */
    @Volatile
    var serverIp = ""
}
