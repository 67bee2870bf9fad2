/*
 * Checks the collector client end to end against a local collector. In each DNS mode, a request to
 * a made-up .invalid host on the collector's real port must arrive, and the test verifies its
 * headers, the log lines, the audited ip and the clock calibration. GoogleDnsTest covers the DoH
 * fallback, using a local HTTPS server as both proxy and resolver.
 */
package guru.core.analytics

import android.content.Context
import android.net.Uri
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.DateTimeUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private val context = TestApp.setUp()
    private val port = TestApp.collector.port

    @Test
    fun clientLabelsRequestsCalibratesTimeAndReachesTheCollectorInEachDnsMode() {
        val codes = TestApp.codes()
        ServiceLocator.setDnsMode(2)
        // The one given address makes the made-up name reach this machine, as serverIp confirms
        // below.
        ServiceLocator.setUploadIpAddress(listOf("127.0.0.1"))
        ServiceLocator.addHeaderParam("x_app", "demo")
        // A blank value is expected not to become a header.
        ServiceLocator.addHeaderParam("x_blank", " ")
        // The collector's Date header is one hour ahead, so calibration should shift eventAt by
        // about 3,600,000 ms. The five-second window allows for test time and the header's
        // whole-second precision.
        val serverTime = ZonedDateTime.now(ZoneOffset.UTC).plusHours(1)
        TestApp.answer = MockResponse().setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(serverTime))
        // Planting a DebugTree lets Robolectric's ShadowLog capture the request and response
        // lines.
        Timber.plant(Timber.DebugTree())
        // Later calls pass only the context and are expected to reach this base URL.
        ServiceLocator.provideGuruRepository(context, Uri.parse("http://collector.invalid:$port/"))

        val request = upload(context)
        // Host keeps the name from the URL even though the connection went to 127.0.0.1.
        assertEquals("collector.invalid:$port", request.headers["Host"])
        assertEquals("gzip", request.headers["Content-Encoding"])
        assertEquals("event", request.headers["x_event_type"])
        assertEquals("demo", request.headers["x_app"])
        assertNull(request.headers["x_blank"])
        assertEquals("127.0.0.1", GuruAnalyticsAudit.serverIp)
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsRequest").size)
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsResponse").size)
        val skew = DateTimeUtils.eventAt() - System.currentTimeMillis()
        assertTrue("$skew", skew in 3_595_000..3_605_000)
        TestApp.answer = MockResponse()

        ServiceLocator.setDnsMode(1)
        // Each switch uses a new host name, so a matching Host shows the request was built after
        // the switch.
        ServiceLocator.updateAnalyticsBaseUrl(context, "http://composite.invalid:$port/")
        assertEquals("composite.invalid:$port", upload(context).headers["Host"])

        ServiceLocator.setCronet(true)
        ServiceLocator.updateAnalyticsBaseUrl(context, "http://composite.invalid:$port/")
        assertEquals("composite.invalid:$port", upload(context).headers["Host"])
        // The test expects CRONET_INIT_FAIL, after which the upload still arrives through plain
        // OkHttp.
        assertTrue(codes.contains(AnalyticsCode.CRONET_INIT_FAIL.code))

        ServiceLocator.setCronet(false)
        ServiceLocator.setDnsMode(0)
        ServiceLocator.updateAnalyticsBaseUrl(context, "http://custom.invalid:$port/")
        assertEquals("custom.invalid:$port", upload(context).headers["Host"])
    }
}

@RunWith(RobolectricTestRunner::class)
class GoogleDnsTest {
    private val context = TestApp.setUp()
    private val port = TestApp.collector.port

    /**
     * Without given addresses, CustomDns asks Google's DNS-over-HTTPS: here a server on this
     * machine, reached as a proxy and trusted through the JVM's trust store setting.
     */
    @Test
    fun customDnsReachesTheCollectorThroughGoogleDnsAnswers() {
        // A self-made certificate for dns.google.com goes into a temporary PKCS12 store that the
        // JVM is then told to trust.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("dns.google.com").build()
        val trustStore = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("dns", certificate.certificate)
            trustStore.outputStream().use { store(it, "secret".toCharArray()) }
        }
        // These properties take effect when the default SSL context is first built, so they must
        // be set before any HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        val googleDns = MockWebServer()
        googleDns.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        // The first exchange answers the proxy CONNECT and then switches to TLS; the second
        // carries the DoH JSON, with one alias record and one A record.
        googleDns.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        googleDns.enqueue(MockResponse().setBody("{\"Answer\":[{\"type\":5,\"data\":\"alias.\"},{\"type\":1,\"data\":\"127.0.0.1\"}]}"))
        googleDns.start(InetAddress.getByName("127.0.0.1"), 0)
        ServiceLocator.provideGuruRepository(context, Uri.parse("http://doh.invalid:$port/"))
        // Routes connections through googleDns, so the request to dns.google.com lands on this
        // machine.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(googleDns.toProxyAddress())
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        assertEquals("doh.invalid:$port", upload(context).headers["Host"])
        // The first recorded request is the tunnel CONNECT; the second is the resolve query.
        googleDns.takeRequest()
        assertEquals("/resolve?name=doh.invalid&type=A", googleDns.takeRequest().path)
    }
}

/** Uploads one event and answers the request that the collector received. */
private fun upload(context: Context): RecordedRequest {
    val body = ApiParamUtils.generateApiParam(listOf(EventInfoStore.deriveEvent(EventItem("probe"), 5)))
    // blockingGet throws if the upload Single fails, which ends the test.
    ServiceLocator.provideGuruRepository(context).uploadEvents(body).blockingGet()
    return TestApp.nextRequest()
}
