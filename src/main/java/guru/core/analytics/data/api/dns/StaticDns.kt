/*
 * Pins every host to the configured addresses whatever its name. A null or empty list defers to
 * the system resolver, whose failure propagates.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.model.GuruAnalyticsAudit
import okhttp3.Dns
import java.net.InetAddress

/**
 * Answers the given addresses for any name, the system's answer when none are given.
 */
class StaticDns(private val ips: List<String>?) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = if (ips.isNullOrEmpty()) Dns.SYSTEM.lookup(hostname) else ips.map(InetAddress::getByName)
        GuruAnalyticsAudit.serverIp = addresses.first().hostAddress.orEmpty()
        return addresses
    }
}
