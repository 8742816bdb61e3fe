// Stand-in for the gateway (wss://gateway.example/connect/ws), a server that commands the phone, so
// a plain one: it speaks the frames of wire/Frame.kt, answers HELLO with a CHALLENGE, checks the
// AUTH signature with the key the hub recorded (WELCOME, else close 4002), answers PING with PONG,
// and lets a run send any frame, close with a code and read what the phone sent.
package ma.dawud.connect.stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import ma.dawud.connect.wire.CloseCode
import ma.dawud.connect.wire.Frame
import ma.dawud.connect.wire.FrameType
import ma.dawud.connect.wire.authBytes
import ma.dawud.connect.wire.decodeFrames
import ma.dawud.connect.wire.encodeFrame
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class GatewayStub(private val hub: HubStub) {
    /** What the next WELCOME carries besides the lines. */
    @Volatile var lines: List<String> = listOf("Ligne 1")
    @Volatile var gatewayHosts: List<String>? = null
    @Volatile var latestVersion: String? = null
    /** While set, the WebSocket upgrade is refused (503), as by a gateway that is down. */
    @Volatile var refusing = false

    private val sessions = LinkedBlockingQueue<Session>()

    fun reset() {
        lines = listOf("Ligne 1"); gatewayHosts = null; latestVersion = null; refusing = false
        sessions.clear()
    }

    fun dispatch(r: RecordedRequest): MockResponse =
        if (refusing) MockResponse().setResponseCode(503)
        else if (r.path == "/connect/ws") MockResponse().withWebSocketUpgrade(Session())
        else MockResponse().setResponseCode(404)

    /** The next phone that passed AUTH. */
    fun nextSession(timeoutMs: Long = 15_000): Session =
        checkNotNull(sessions.poll(timeoutMs, TimeUnit.MILLISECONDS)) { "no phone authenticated" }

    inner class Session : WebSocketListener() {
        private lateinit var ws: WebSocket
        private var rx = ByteArray(0)
        private var nonce = ""
        @Volatile var deviceId: String? = null
        /** Every frame the phone sent after the handshake, PINGs aside. */
        val received = LinkedBlockingQueue<Frame>()

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val (frames, rest) = decodeFrames(rx + bytes.toByteArray())
            rx = rest
            for (f in frames) when (f.type) {
                FrameType.HELLO -> {
                    nonce = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
                    send(FrameType.CHALLENGE, 0, JSONObject().put("nonce", nonce).put("serverTimeMs", System.currentTimeMillis()))
                }
                FrameType.AUTH -> auth(f.json())
                FrameType.PING -> send(FrameType.PONG, 0, JSONObject().put("t", f.json().opt("t")))
                else -> received.add(f)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun auth(m: JSONObject) {
            val id = m.optString("deviceId")
            val key = hub.publicKey(id)
            val ok = key != null && try {
                Ed25519Signer().run {
                    init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(key), 0))
                    val msg = authBytes(nonce, id, m.getLong("clockMs"))
                    update(msg, 0, msg.size)
                    verifySignature(Base64.getDecoder().decode(m.getString("sig")))
                }
            } catch (e: Exception) { false }
            if (!ok) { close(CloseCode.AUTH); return }
            deviceId = id
            val w = JSONObject().put("sessionId", "s-" + System.nanoTime()).put("lines", JSONArray(lines))
            gatewayHosts?.let { w.put("gatewayHosts", JSONArray(it)) }
            latestVersion?.let { w.put("latestVersion", it) }
            send(FrameType.WELCOME, 0, w)
            sessions.add(this)
        }

        fun send(type: Int, streamId: Long, json: JSONObject) = send(type, streamId, json.toString().toByteArray())

        fun send(type: Int, streamId: Long, payload: ByteArray): Boolean =
            ws.send(encodeFrame(Frame(type, 0, streamId, payload)).toByteString())

        fun close(code: Int) { ws.close(code, null) }

        /** The next frame of [type] the phone sent; others before it are dropped. */
        fun expect(type: Int, timeoutMs: Long = 15_000): Frame {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                val f = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                    ?: error("no frame of type $type from the phone")
                if (f.type == type) return f
            }
        }
    }
}
