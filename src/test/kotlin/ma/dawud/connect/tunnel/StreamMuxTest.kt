/*
 * Tests StreamMux with fake TunnelDeps. Every name resolves to one fixed address except one that
 * throws UnknownHostException, and connect either throws connectError or opens a socket to the
 * test's listener. Gateway calls run on a single-thread executor through onLoop, and frames the
 * mux sends are queued in out and read with next. The tests cover send credit, receive-window
 * overrun, id and teardown rules, half-close, and refusal codes.
 */
package ma.dawud.connect.tunnel

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import ma.dawud.connect.policy.AllowList
import ma.dawud.connect.policy.DestinationPolicy
import ma.dawud.connect.wire.Frame
import ma.dawud.connect.wire.FrameType
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** StreamMux's credit and teardown rules; the "destination" is a loopback socket the test holds. */
class StreamMuxTest {
    private val remote = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * When set, connect throws this instead of connecting, so the timeout and refused codes can be
     * reached.
     */
    private var connectError: IOException? = null
    private val deps = object : TunnelDeps {
        override fun now() = System.currentTimeMillis()
        override fun rand() = 0.0
        // Every other name resolves to an address the policy tests show is not private, so only
        // the allow list decides.
        override fun resolve(host: String) = if (host == "gone.dest.example") throw UnknownHostException(host) else listOf("198.51.100.7")
        override fun connect(ip: String, port: Int, timeoutMs: Long): Socket {
            connectError?.let { throw it }
            return Socket(remote.inetAddress, remote.localPort)
        }
        // Throws if called; these tests pass only while the mux never asks for it.
        override fun webSocketFactory(): WebSocket.Factory = error("unused")
    }
    private val loop = Executors.newSingleThreadExecutor()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val out = LinkedBlockingQueue<Frame>()
    /**
     * The allow list admits dest.example and its subdomains on port 7 only. send records each
     * frame with 0 in its second field.
     */
    private val mux = StreamMux(
        scope, Dispatchers.IO, DestinationPolicy(AllowList(1, listOf("dest.example"), emptyList(), listOf(7))), deps, 1000,
        send = { t, id, p -> out.add(Frame(t, 0, id, p)) }, post = { loop.execute(it) }, wsQueueSize = { 0L },
        onRefused = { _, _ -> }, counted = { _, _ -> },
    )

    @After
    fun close() { scope.cancel(); loop.shutdownNow(); remote.close() }

    /**
     * Blocks until the block has run on the loop thread, so assertions see its effects.
     */
    private fun onLoop(block: () -> Unit) = loop.submit(block).get()

    /**
     * The five-second wait turns a missing frame into an error instead of a hang.
     */
    private fun next(): Frame = out.poll(5, TimeUnit.SECONDS) ?: error("no frame")

    private fun open(id: Long, host: String = "echo.dest.example"): Socket? {
        onLoop { mux.onOpen(id, JSONObject().put("host", host).put("port", 7)) }
        // accept is called only after OPEN_OK, and returns the destination end of the socket the
        // mux connected.
        return if (next().type == FrameType.OPEN_OK) remote.accept() else null
    }

    @Test
    fun sendingStopsAtTheCreditAndResumesOnWindow() {
        val peer = open(1)!!
        // The destination writes 70_000 bytes. The mux forwards DATA only up to INITIAL_CREDIT,
        // then sends nothing for 300 ms. A 10_000 window lets the rest through, so INITIAL_CREDIT
        // is at least 60_000.
        peer.getOutputStream().write(ByteArray(70_000))
        var got = 0L
        while (got < INITIAL_CREDIT) got += next().payload.size
        assertNull(out.poll(300, TimeUnit.MILLISECONDS))
        onLoop { mux.onWindow(1, JSONObject().put("credit", 10_000)) }
        while (got < 70_000) got += next().payload.size
        assertEquals(70_000L, got)
    }

    @Test
    fun overrunningTheReceiveWindowResetsTheStream() {
        val peer = open(1)!!
        // A single DATA frame one byte past INITIAL_CREDIT draws a RESET and closes the
        // destination socket, which then reads -1.
        onLoop { mux.onData(1, ByteArray(INITIAL_CREDIT.toInt() + 1)) }
        assertEquals(FrameType.RESET, next().type)
        assertEquals(-1, peer.getInputStream().read())
    }

    @Test
    fun badIdsLateDataAndEndsAreTornDownOnce() {
        // Id 2 is refused with a RESET carrying "{}". The odd ids used elsewhere are accepted.
        onLoop { mux.onOpen(2, JSONObject().put("host", "echo.dest.example").put("port", 7)) }
        assertEquals(Frame(FrameType.RESET, 0, 2, "{}".toByteArray()), next())
        val peer = open(1)!!
        // Reopening live id 1 draws a RESET. After CLOSE, late DATA on that id draws another
        // RESET, and the socket ends.
        onLoop { mux.onOpen(1, JSONObject().put("host", "echo.dest.example").put("port", 7)) }
        assertEquals(FrameType.RESET, next().type)
        onLoop { mux.onClose(1); mux.onData(1, byteArrayOf(1)) }
        assertEquals(FrameType.RESET, next().type)
        assertEquals(-1, peer.getInputStream().read())

        val other = open(3)!!
        // A gateway RESET closes the destination socket, and the mux sends nothing back for it.
        onLoop { mux.onReset(3) }
        assertEquals(-1, other.getInputStream().read())
        assertNull(out.poll(300, TimeUnit.MILLISECONDS))

        // When the destination closes, the mux sends CLOSE with "{}", and no streams remain open.
        open(5)!!.close()
        assertEquals(Frame(FrameType.CLOSE, 0, 5, "{}".toByteArray()), next())
        assertEquals(0, mux.open)
    }

    @Test
    fun aGatewayCloseShutsOnlyOurSideSoTheReplyStillArrives() {
        val peer = open(1)!!
        // A gateway CLOSE shuts only the mux's output. The destination reads "ask" to end of
        // stream and can still reply; its reply is forwarded as DATA, and its close becomes CLOSE.
        onLoop { mux.onData(1, "ask".toByteArray()); mux.onClose(1) }
        assertEquals("ask", String(peer.getInputStream().readBytes()))
        peer.getOutputStream().write("reply".toByteArray())
        assertEquals(Frame(FrameType.DATA, 0, 1, "reply".toByteArray()), next())
        peer.close()
        assertEquals(Frame(FrameType.CLOSE, 0, 1, "{}".toByteArray()), next())
        assertEquals(0, mux.open)
    }

    @Test
    fun refusalsCarryTheirReason() {
        // The codes are "policy", "dns", "timeout" for SocketTimeoutException and "refused" for
        // other IOExceptions. refusals ends at 1 after these four errors, so not every OPEN_ERR
        // raises it.
        assertEquals("policy", openErr(1, "echo.elsewhere.example"))
        assertEquals("dns", openErr(3, "gone.dest.example"))
        connectError = SocketTimeoutException()
        assertEquals("timeout", openErr(5))
        connectError = IOException("refused")
        assertEquals("refused", openErr(7))
        assertEquals(1, mux.refusals)
    }

    /**
     * Sends an OPEN, asserts the reply is OPEN_ERR and returns its code field.
     */
    private fun openErr(id: Long, host: String = "echo.dest.example"): String {
        onLoop { mux.onOpen(id, JSONObject().put("host", host).put("port", 7)) }
        val f = next()
        assertEquals(FrameType.OPEN_ERR, f.type)
        return JSONObject(String(f.payload)).getString("code")
    }
}
