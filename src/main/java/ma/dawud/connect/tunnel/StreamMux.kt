package ma.dawud.connect.tunnel

import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ma.dawud.connect.policy.DestinationPolicy
import ma.dawud.connect.wire.FrameType
import ma.dawud.connect.wire.MAX_PAYLOAD
import org.json.JSONObject

/**
 * Per-session stream multiplexer. Every wire send goes through the injected [send] callback, and
 * every decision / data / close happens on the supplied [post] executor.
 *
 * It owns [streams] (per-stream windows, byte counters and writes channel) and the
 * policy-refusal counter. Byte counting is reported through [counted].
 */
class StreamMux(
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val policy: DestinationPolicy,
    private val deps: TunnelDeps,
    private val openTimeoutMs: Long,
    private val send: (type: Int, id: Long, payload: ByteArray) -> Boolean,
    private val post: (() -> Unit) -> Unit,
    private val wsQueueSize: () -> Long,
    private val onRefused: (host: String, port: Int) -> Unit,
    private val counted: (inAdd: Long, outAdd: Long) -> Unit,
) {
    private val streams = HashMap<Long, Stream>()

    /** Number of policy refusals so far. */
    var refusals = 0
        private set

    /** Number of streams that were connected and relayed. */
    var relayed = 0
        private set

    /** Open-stream count, exposed for the status row. */
    val open: Int get() = streams.size

    private fun sendJson(type: Int, streamId: Long, json: JSONObject): Boolean =
        send(type, streamId, json.toString().toByteArray(Charsets.UTF_8))

    private fun reset(streamId: Long) = sendJson(FrameType.RESET, streamId, JSONObject())

    private fun openErr(streamId: Long, code: String) {
        // Removed before OPEN_ERR is sent, so pending resolve or connect callbacks for this id see
        // the stream gone.
        streams.remove(streamId)
        sendJson(FrameType.OPEN_ERR, streamId, JSONObject().put("code", code))
    }

    /** Policy refusal: OPEN_ERR only, and count it for the status summary. */
    private fun refuse(streamId: Long, host: String, port: Int) {
        // Counted even if the onRefused callback throws, and that exception is swallowed so
        // OPEN_ERR still goes out.
        refusals++
        try {
            onRefused(host, port)
        } catch (_: Exception) {
        }
        openErr(streamId, "policy")
    }

    /** Tear down (idempotently). [sendReset] is false when the remote already knows it's
     *  finished — it sent CLOSE/RST itself, so echoing RST back is just chatter. */
    private fun destroy(st: Stream, sendReset: Boolean) {
        // Identity check, not key presence: a newer Stream reusing this id must not be torn down
        // by a late teardown for the old one.
        if (streams[st.id] !== st) return // already gone: exactly once
        streams.remove(st.id)
        if (sendReset) reset(st.id)
        st.destroy()
    }

    /** Handles an OPEN request for a new stream. */
    fun onOpen(id: Long, msg: JSONObject) {
        // Device-originated ids are odd; even or duplicate ids are a protocol error → RST.
        if (id % 2 == 0L || streams.containsKey(id)) {
            reset(id); return
        }
        val host = msg.optString("host", "")
        // A missing host or port reaches the policy as "" or -1, and the policy decides.
        val port = msg.optInt("port", -1)

        // Hostnames are checked against the policy BEFORE any resolution.
        if (!policy.nameAllowed(host, port)) {
            refuse(id, host, port); return
        }
        val st = Stream(id, host, port)
        streams[id] = st
        st.jobs.add(scope.launch(io) {
            val addrs = try {
                deps.resolve(host)
            } catch (_: Exception) {
                null
            }
            post {
                if (streams[id] !== st) return@post // stream ended or session gone
                if (addrs == null) openErr(id, "dns") else afterResolve(st, addrs)
            }
        })
    }

    private fun afterResolve(st: Stream, addrs: List<String>) {
        val address = policy.pickAddress(st.host, st.port, addrs)
        if (address == null) {
            refuse(st.id, st.host, st.port); return
        }
        // Bracketed IPv6 literals are unwrapped, so "[::1]" becomes "::1" before connecting.
        val ip = address.trim().removePrefix("[").removeSuffix("]")
        // Connect to the address we POLICY-CHOSE, not to the hostname: one resolution per stream.
        st.jobs.add(scope.launch(io) {
            val result = try {
                Result.success(deps.connect(ip, st.port, openTimeoutMs))
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Null means the connect failed, and the cause stays in result.
            val sock = result.getOrNull()
            post {
                if (streams[st.id] !== st) { // stream ended before the connect finished
                    try {
                        // The stream was dropped while connecting, so this socket has no owner and
                        // is closed here.
                        sock?.close()
                    } catch (_: Exception) {
                    }
                    return@post
                }
                if (sock == null) {
                    // A timeout carries SocketTimeoutException; anything else (ECONNREFUSED,
                    // unreachable, …) is a refusal.
                    openErr(
                        st.id,
                        if (result.exceptionOrNull() is SocketTimeoutException) "timeout" else "refused",
                    )
                    return@post
                }
                onConnected(st, sock)
            }
        })
    }

    private fun onConnected(st: Stream, sock: Socket) {
        st.socket = sock
        st.connected = true
        try {
            sock.tcpNoDelay = true
        } catch (_: Exception) {
        }
        // Counts only streams that reached OPEN_OK, not refusals or failed opens.
        relayed++
        sendJson(FrameType.OPEN_OK, st.id, JSONObject())

        // Each direction is its own pump, so a blocked write to the remote never stalls reads.
        st.jobs.add(scope.launch(io) { readLoop(st, sock) })
        st.jobs.add(scope.launch(io) { writeLoop(st, sock) })
    }

    /** remote → gateway. Reads only as far as the send credit allows. */
    private suspend fun readLoop(st: Stream, sock: Socket) {
        val buf = ByteArray(MAX_PAYLOAD)
        try {
            val input = sock.getInputStream()
            if (!scope.isActive) return // cancelled before the stream opened
            var credit = st.awaitSendCredit()
            while (true) {
                // WebSocket back-pressure: while the socket's queue is above 1 MiB, wait for it
                // to drain instead of reading more.
                while (wsQueueSize() > HIGH_WATER) delay(5)
                // A read never asks for more than the remaining credit or the buffer size. With
                // 5000 credit left, at most 5000 bytes are read.
                val n =
                    input.read(
                        buf,
                        0,
                        minOf(credit, MAX_PAYLOAD.toLong()).toInt(),
                    )
                if (n < 0) break
                if (n != 0) {
                    // Credit is spent on this thread before posting, so the next awaitSendCredit
                    // already sees the reduced window.
                    st.spend(n)
                    // Copied because buf is reused by the next read before the posted send runs.
                    val payload = buf.copyOf(n)
                    post {
                        if (streams[st.id] === st) { // DATA never crosses CLOSE/RST
                            counted(0, n.toLong())
                            send(FrameType.DATA, st.id, payload)
                        }
                    }
                }
                if (!scope.isActive) return
                credit = st.awaitSendCredit()
            }
            post { onSocketEnd(st) } // remote finished sending: its FIN travels after its last DATA
        } catch (_: Exception) {
            post { destroy(st, true) }
        }
    }

    /** gateway → remote. A stalled write to this socket cannot delay any other stream. */
    private suspend fun writeLoop(st: Stream, sock: Socket) {
        try {
            val out = sock.getOutputStream()
            for (data in st.writes) {
                out.write(data)
                out.flush()
                post { afterWrite(st, data.size) }
            }
            // Channel closed and every queued write was flushed. After the gateway's CLOSE the
            // stream is still open and only our side is shut, so the remote's reply still flows;
            // otherwise close the socket.
        } catch (_: Exception) {
            post { destroy(st, true) }
            // Skips the plain close below; destroy already handles teardown and sends RST.
            return
        }
        post {
            try {
                if (streams[st.id] === st) sock.shutdownOutput() else sock.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun afterWrite(st: Stream, n: Int) {
        if (streams[st.id] !== st) return // CLOSE/RST won: never send more frames for it
        st.consumed += n
        // Credit is returned in batches. For example, five 4096-byte writes bring consumed to
        // 20480, which is at least 16384, so one WINDOW with credit 20480 is sent and consumed
        // goes back to 0.
        if (st.consumed >= WINDOW_EVERY) {
            val add = st.consumed
            st.consumed = 0
            st.recvCredit += add
            sendJson(FrameType.WINDOW, st.id, JSONObject().put("credit", add))
        }
    }

    private fun onSocketEnd(st: Stream) {
        if (streams[st.id] !== st) return // CLOSE/RST already won: no FIN after it
        streams.remove(st.id)
        sendJson(FrameType.CLOSE, st.id, JSONObject())
        // Removed from the map first, so afterWrite calls for the bytes still being flushed send
        // no WINDOW after CLOSE.
        st.writes.close() // writeLoop flushes what is queued, then closes the socket
        if (st.socket?.isOutputShutdown == true) st.destroy() // half-closed by the gateway already
    }

    /** gateway → remote DATA. A byte overrunning the credit window is a protocol violation by
     *  the peer and kills that stream. */
    fun onData(id: Long, payload: ByteArray) {
        val st = streams[id]
        if (st == null || !st.connected) { // pending also counts as unknown: a DATA byte may
            reset(id); return // not race its own OPEN_OK
        }
        if (st.gatewayClosed) { // DATA after its own CLOSE
            destroy(st, true); return
        }
        // Each DATA spends recvCredit. It is refilled only in afterWrite, after the bytes reach
        // the socket, so a peer that ignores WINDOW is cut off here.
        if (payload.size > st.recvCredit) {
            deps.log("[CONNECT CORE] gateway overran the credit window")
            destroy(st, true); return
        }
        st.recvCredit -= payload.size
        counted(payload.size.toLong(), 0)
        // Per-stream channel: if this socket reads slowly, only this stream's queue fills.
        st.writes.trySend(payload)
    }

    /** remote → gateway WINDOW. */
    fun onWindow(id: Long, msg: JSONObject) {
        // A missing or negative credit adds nothing, so the send window never shrinks.
        streams[id]?.addSendCredit(maxOf(0L, msg.optLong("credit", 0)))
    }

    /** gateway → remote CLOSE: half-close ours. Late-after-close is tolerated, not echoed. */
    fun onClose(id: Long) {
        // The stream stays until the remote ends too, so its reply and our WINDOWs still flow. Any
        // later DATA for this id answers with RST, and a second CLOSE returns quietly.
        val st = streams[id] ?: return
        st.gatewayClosed = true
        if (st.connected) st.writes.close() // everything already queued is flushed, then FIN
        else destroy(st, false) // nothing was acked yet: just finish it
    }

    /** gateway → remote RST: abort; further DATA for it degenerates to another RST. */
    fun onReset(id: Long) {
        streams[id]?.let { destroy(it, false) }
    }

    /** Tear down every open stream (no RST on the way down). */
    fun closeAll() {
        // Iterates over a snapshot, then clears the map; no RST is sent for any stream.
        streams.values.toList().forEach { it.destroy() }
        streams.clear()
    }
}
