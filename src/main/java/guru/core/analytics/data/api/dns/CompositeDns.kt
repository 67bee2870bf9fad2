/*
 * A resolver that merges system and candidate addresses. lookup caches every successful system
 * answer per host and falls back to that cache on UnknownHostException. It then appends
 * candidateIpAddress, which setCandidateIpAddress can replace at any time.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.model.GuruAnalyticsAudit
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * The system's addresses, then the candidate addresses. The last good system answer for a name is
 * kept and used when the system cannot resolve it any more.
 */
class CompositeDns : Dns {
    @Volatile
    private var candidateIpAddress: List<String>? = null
    private val systemAnswers = ConcurrentHashMap<String, List<InetAddress>>()

    fun getIpAddress(): List<String>? = candidateIpAddress

    fun setCandidateIpAddress(ipAddress: List<String>?) {
        candidateIpAddress = ipAddress
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val system = try {
            Dns.SYSTEM.lookup(hostname).also { systemAnswers[hostname] = it }
        } catch (e: UnknownHostException) {
            systemAnswers[hostname].orEmpty()
        }
        val addresses = (system + candidateIpAddress.orEmpty().map(InetAddress::getByName)).distinct()
        if (addresses.isEmpty()) throw UnknownHostException(hostname)
        GuruAnalyticsAudit.serverIp = addresses.first().hostAddress.orEmpty()
        return addresses
    }

    companion object {
        const val tag = "CompositeDns"
    }
}
