// The stand-ins' one server: an okhttp3 MockWebServer on 127.0.0.1:443 with TLS (the certificate
// that tools/stub-certs.sh made for the names in stubs/hosts), handing each request by its Host to
// the hub, gateway, portal, update-manifest or egress stand-in. Started once per test JVM.
package ma.dawud.connect.stubs

import java.io.FileInputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StubServer {
    val hub = HubStub()
    val gateway = GatewayStub(hub)
    val portal = PortalStub()
    val update = UpdateStub()
    val egress = EgressStub()

    /** The address of the peer whose connection this server thread serves. */
    internal val peer = ThreadLocal<String>()

    private val server: MockWebServer by lazy {
        MockWebServer().apply {
            useHttps(PeerRecording(tls()), false)
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    when (request.getHeader("Host")?.substringBefore(':')) {
                        "pairing.example" -> hub.dispatch(request)
                        "gateway.example", "gw2.tunnel.example" -> gateway.dispatch(request)
                        "client.example" -> portal.dispatch(request)
                        "vendor.example" -> update.dispatch(request)
                        "ipinfo.io" -> egress.dispatch(request)
                        else -> MockResponse().setResponseCode(421)
                    }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Starts the server (once) and forgets what earlier runs left in the stand-ins. */
    fun start() {
        server
        hub.reset(); gateway.reset(); portal.reset(); update.reset(); egress.reset()
    }

    private fun tls(): SSLSocketFactory {
        val pass = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stubs.keystore")).use { load(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory
    }

    /** Notes each connection's peer on the thread that serves it, for the egress lookup. */
    private class PeerRecording(private val d: SSLSocketFactory) : SSLSocketFactory() {
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket {
            peer.set(s.inetAddress.hostAddress)
            return d.createSocket(s, host, port, autoClose)
        }
        override fun getDefaultCipherSuites(): Array<String> = d.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = d.supportedCipherSuites
        override fun createSocket(host: String?, port: Int) = d.createSocket(host, port)
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int) = d.createSocket(host, port, local, localPort)
        override fun createSocket(host: InetAddress?, port: Int) = d.createSocket(host, port)
        override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int) = d.createSocket(host, port, local, localPort)
    }
}
