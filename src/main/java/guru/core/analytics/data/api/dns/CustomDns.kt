/*
 * A resolver for names the system may fail on. After a system failure it tries the DoH answer,
 * then the fixed ips. Only when both are empty does it report ERROR_DNS and rethrow the system's
 * exception.
 */
package guru.core.analytics.data.api.dns

import android.content.Context
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The system's answer; when the system cannot resolve the name, Google's DNS-over-HTTPS, then the
 * given addresses.
 */
class CustomDns(private val context: Context?, private val ips: List<String>?) : Dns {
    /**
     * Built on the first fallback only; a null context leaves it null, so the DoH step yields
     * nothing.
     */
    private val googleDnsApi by lazy { context?.let(ServiceLocator::createGoogleDnsApi) }

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            lookupGoogleDns(hostname).ifEmpty { ips.orEmpty().map(InetAddress::getByName) }.ifEmpty {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, e.message)
                throw e
            }
        }
        GuruAnalyticsAudit.serverIp = addresses.first().hostAddress.orEmpty()
        return addresses
    }

    /**
     * Any failure, whether network, parsing or address conversion, becomes an empty list. Only
     * type 1 (A) records are kept, so records of other types, such as an alias, are dropped.
     */
    private fun lookupGoogleDns(hostname: String): List<InetAddress> = runCatching {
        googleDnsApi?.resolve(hostname, "A")?.execute()?.body()?.answer.orEmpty()
            .filter { it.type == TYPE_A }
            .map { InetAddress.getByName(it.data) }
    }.getOrDefault(emptyList())

    companion object {
        private const val TYPE_A = 1
    }
}
