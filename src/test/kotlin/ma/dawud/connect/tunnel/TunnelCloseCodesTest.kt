/*
 * Drives Tunnel through whole sessions using scripted server frames and close codes, then checks
 * which state it reaches and when it dials again. Every dial goes through deps.webSocketFactory,
 * so the sockets list also counts dials. All tunnel work runs on one StandardTestDispatcher, so
 * nothing happens until the test calls runCurrent or advanceTimeBy on the shared scheduler. The
 * helpers build on each other: comeUp starts the tunnel, opens the newest socket and feeds frames
 * 2 and 4 until the state is UP. closeWith then delivers a close code, and redialsAfter pins the
 * next dial to an exact virtual millisecond.
 */
package ma.dawud.connect.tunnel

import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import ma.dawud.connect.policy.AllowList
import ma.dawud.connect.policy.DestinationPolicy
import ma.dawud.connect.wire.DeviceKey
import ma.dawud.connect.wire.Frame
import ma.dawud.connect.wire.InMemoryKeyStorage
import ma.dawud.connect.wire.decodeFrames
import ma.dawud.connect.wire.encodeFrame
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Tunnel's session rules on a test TunnelDeps: virtual time, and sockets the test drives. */
class TunnelCloseCodesTest {
    /**
     * Records each binary frame the tunnel sends. close() reports success but never calls the
     * listener back, so a close reaches the tunnel only when the test calls onClosed itself.
     */
    class FakeSocket(private val request: Request, val listener: WebSocketListener) : WebSocket {
        val sent = ArrayList<Frame>()
        override fun request() = request
        override fun queueSize() = 0L
        override fun send(text: String) = false
        /**
         * Keeps only the first frame decoded from each send, so sent holds one entry per call.
         */
        override fun send(bytes: ByteString): Boolean { sent += decodeFrames(bytes.toByteArray()).first; return true }
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    private val time = TestCoroutineScheduler()
    private val sockets = ArrayList<FakeSocket>()
    private val deps = object : TunnelDeps {
        // A fixed base plus virtual time, so a serverTimeMs built from now() matches the tunnel's
        // own clock to the millisecond.
        override fun now() = 1_700_000_000_000L + time.currentTime
        // Zero puts every jittered delay at the low end of its range, which the exact waits below
        // depend on.
        override fun rand() = 0.0
        override fun resolve(host: String) = listOf("198.51.100.9")
        // Any direct TCP connection fails at once.
        override fun connect(ip: String, port: Int, timeoutMs: Long): Socket = throw IOException("refused")
        override fun webSocketFactory() = WebSocket.Factory { r, l -> FakeSocket(r, l).also { sockets += it } }
        // io shares the control dispatcher, so blocking work also waits until the scheduler is
        // advanced.
        override val control = StandardTestDispatcher(time)
        override val io = control
    }
    private val tunnel = Tunnel(
        TunnelConfig(listOf("gateway.example"), "/ws", "dev-1", "0.1.2", "15"),
        DeviceKey(InMemoryKeyStorage(null)).ensure(),
        DestinationPolicy(AllowList(1, emptyList(), emptyList(), emptyList())),
        deps,
        object : TunnelListener {
            override fun onState(s: ConnState, detail: String?) {}
            override fun onNotice(text: String) {}
            override fun onRefused(host: String, port: Int) {}
        },
    )

    /**
     * Wraps the JSON as the payload of a frame of the given type, hands it to the socket's
     * listener as the server would, and runs whatever that queues.
     */
    private fun FakeSocket.frame(type: Int, json: JSONObject) {
        listener.onMessage(this, encodeFrame(Frame(type, 0, 0, json.toString().toByteArray())).toByteString())
        time.runCurrent()
    }

    private fun dialAndOpen(): FakeSocket {
        // Lets a pending dial run so the newest socket exists before it is opened with a 101
        // response.
        time.runCurrent()
        val ws = sockets.last()
        ws.listener.onOpen(ws, Response.Builder().request(ws.request()).protocol(Protocol.HTTP_1_1).code(101).message("").build())
        time.runCurrent()
        return ws
    }

    private fun comeUp(): FakeSocket {
        tunnel.start()
        val ws = dialAndOpen()
        // A challenge whose server time equals the local clock, then a frame 4 carrying one line;
        // the tunnel answers with exactly frames 1 and 3.
        ws.frame(2, JSONObject().put("nonce", "AAAA").put("serverTimeMs", deps.now()))
        ws.frame(4, JSONObject().put("lines", listOf("L1")))
        assertEquals(ConnState.UP, tunnel.state.value)
        assertEquals(listOf(1, 3), ws.sent.map { it.type })
        return ws
    }

    private fun closeWith(ws: FakeSocket, code: Int) {
        ws.listener.onClosed(ws, code, "")
        time.runCurrent()
    }

    /** The tunnel dials again exactly when [ms] have passed, not before. */
    private fun redialsAfter(ms: Long) {
        val dialled = sockets.size
        // One millisecond short of ms must not dial; two more, ms+1 in all, must dial exactly
        // once.
        time.advanceTimeBy(ms - 1); time.runCurrent()
        assertEquals(dialled, sockets.size)
        time.advanceTimeBy(2); time.runCurrent()
        assertEquals(dialled + 1, sockets.size)
    }

    @Test
    fun clockCloseWaitsAMinuteButAStartRedialsAtOnce() {
        // After a full session, 4003 leaves the tunnel in CLOCK_WRONG and the redial comes 60_000
        // ms later. A second 4003 followed by start() dials at once, giving the third socket in
        // all.
        closeWith(comeUp(), 4003)
        assertEquals(ConnState.CLOCK_WRONG, tunnel.state.value)
        redialsAfter(60_000)
        closeWith(dialAndOpen(), 4003)
        tunnel.start(); time.runCurrent()
        assertEquals(3, sockets.size)
    }

    @Test
    fun aSkewedChallengeIsNeverSigned() {
        tunnel.start()
        val ws = dialAndOpen()
        // The server time is 120_001 ms behind the local clock: the tunnel moves to CLOCK_WRONG
        // and sends nothing after its opening frame 1.
        ws.frame(2, JSONObject().put("nonce", "AAAA").put("serverTimeMs", deps.now() - 120_001))
        assertEquals(ConnState.CLOCK_WRONG, tunnel.state.value)
        assertEquals(listOf(1), ws.sent.map { it.type })
    }

    @Test
    fun oldAppHoldsOffHalfAnHourAndIgnoresStarts() {
        // After 4403 the state is OLD, and a start() does not bring the next dial in before
        // 1_800_000 ms.
        closeWith(comeUp(), 4403)
        assertEquals(ConnState.OLD, tunnel.state.value)
        tunnel.start(); time.runCurrent()
        redialsAfter(1_800_000)
    }

    @Test
    fun duplicateAndRateClosesHoldOffAtLeastThirtySecondsThroughStartsAndNetworkChanges() {
        // 4409 leaves the state at CONNECTING, and neither start() nor networkChanged() shortens
        // the 30_000 ms wait.
        closeWith(comeUp(), 4409)
        assertEquals(ConnState.CONNECTING, tunnel.state.value)
        tunnel.start(); tunnel.networkChanged(); time.runCurrent()
        redialsAfter(30_000)
    }

    @Test
    fun anOrdinaryDropRedialsOnTheBackoffAndADeadSocketIsCut() {
        val ws = comeUp()
        // Nothing arrives for 62_500 ms, which is 50_000 plus one 12_500 ms tick (the tickMs that
        // a config with "15" yields in TunnelRulesTest). By then a frame 5 has gone out and the
        // tunnel is back in CONNECTING.
        time.advanceTimeBy(50_000 + 12_500); time.runCurrent()
        assertEquals(ConnState.CONNECTING, tunnel.state.value)
        assertTrue(ws.sent.any { it.type == 5 })
        // With rand() at 0.0 the first backoff step is 1_000 ms, as TunnelRulesTest shows for
        // Backoff { 0.0 }.
        redialsAfter(1_000)
    }
}
