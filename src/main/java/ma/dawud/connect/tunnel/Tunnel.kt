package ma.dawud.connect.tunnel

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

import ma.dawud.connect.policy.DestinationPolicy
import ma.dawud.connect.wire.CloseCode
import ma.dawud.connect.wire.DeviceKey
import ma.dawud.connect.wire.Frame
import ma.dawud.connect.wire.FrameType
import ma.dawud.connect.wire.authBytes
import ma.dawud.connect.wire.decodeFrames
import ma.dawud.connect.wire.encodeFrame

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONException
import org.json.JSONObject

/**
 * The tunnel: one gateway WebSocket carrying any number of streams,
 * plus the session brain that keeps reconnects from storming.
 *
 * Session brain, in order:
 *  - no key, no socket, no retries;
 *  - an OLD close holds off redialling for a long 30 min pause;
 *  - at most ONE socket at a time: a live or mid-handshake socket makes
 *    every start request a no-op;
 *  - reconnects carry a growing jittered delay that resets only after
 *    the tunnel has proven itself (a welcome arrived).
 *
 * Threading: every mutation of session state happens on the ONE event
 * loop (the Tunnel's control loop); service calls and OkHttp callbacks
 * reach that same loop through [post]. Everything the tunnel launches
 * lives on its own scope, which [shutdown] cancels.
 */
class Tunnel(
  private val cfg: TunnelConfig,
  private val key: DeviceKey,
  private val policy: DestinationPolicy,
  private val deps: TunnelDeps,
  private val listener: TunnelListener,
) {
  private val control = deps.control
  private val io = deps.io
  // One scope owns everything this tunnel launches (its event loop,
  // every timer, transport work). Cancelled wholesale on shutdown, so
  // nothing leaks past the tunnel's life.
  private val job = SupervisorJob()
  /**
   * SupervisorJob: one failing timer does not cancel the loop or its sibling timers.
   */
  private val scope = CoroutineScope(job + control)

  private val _state = MutableStateFlow(ConnState.IDLE)
  val state: StateFlow<ConnState> = _state.asStateFlow()
  private val _lines = MutableStateFlow<List<String>>(emptyList())
  val lines: StateFlow<List<String>> = _lines.asStateFlow()
  private val _bytes = MutableStateFlow(0L to 0L)
  val bytes: StateFlow<Pair<Long, Long>> = _bytes.asStateFlow()
  private val _welcome = MutableStateFlow<Welcome?>(null)
  val welcome: StateFlow<Welcome?> = _welcome.asStateFlow()

  private val backoff = Backoff { deps.rand() }

  // Single-worker event loop: every session-state mutation from every
  // thread (service calls, OkHttp callbacks, internal timers that
  // finished their delay) funnels through here, serialized. A single
  // consumer in a suspending loop is just a serial executor where
  // "posting" is a channel send instead of a Handler message.
  // UNLIMITED = never drop a state transition (a drop out of a burst
  // must not be able to lose a frame a stream is waiting on).
  private val events = Channel<() -> Unit>(Channel.UNLIMITED)

  private var ws: WebSocket? = null
  private var opened = false // the current socket has opened
  // Why the client is locally closing, consumed by the next onClose.
  private var localClose: String? = null // "skew" | "dead" | "switch" | "stop" | null
  private var revoked = false // a revoke landed
  private var helloClock = 0L
  private var rx = ByteArray(0) // partial inbound frame bytes
  private var lastRxAt = 0L // time of the last inbound frame
  private var lastPingAt = 0L
  private var rttMs: Long? = null // last ping round trip, ms
  private var hostIndex = 0
  private var notBefore = 0L // earliest time a redial may run (backoff)
  private var switchUntil = 0L // after a network switch, the window where a failed upgrade redials
  private var upgradeJob: Job? = null
  private var retryJob: Job? = null
  private var tickJob: Job? = null
  private var probeJob: Job? = null
  private var telemetryJob: Job? = null

  private val mux: StreamMux = StreamMux(
    scope = scope,
    io = io,
    policy = policy,
    deps = deps,
    openTimeoutMs = cfg.openTimeoutMs,
    send = ::send,
    post = ::post,
    wsQueueSize = { ws?.queueSize() ?: 0L },
    onRefused = { host, port -> listener.onRefused(host, port) },
    counted = ::count,
  )

  init {
    scope.launch {
      for (block in events) {
        try {
          // A throwing block is logged and the loop goes on with the next one.
          block()
        } catch (e: Exception) {
          deps.log("[CONNECT CORE] event failed: ${e.message}")
        }
      }
    }
  }

  /** Run [block] serialized on the tunnel's control loop. */
  internal fun post(block: () -> Unit) {
    // After shutdown closes the channel, trySend fails and the block is silently dropped.
    events.trySend(block) // UNLIMITED: never dropped, never blocks
  }

  // A coroutine version of a reconnect/probe/telemetry timer, hosted on the tunnel's own scope so it can be cancelled/restarted from the serialized event loop (and dies with the tunnel).
  private fun launchTimer(block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch(block = block)

  /** True once [shutdown] has run. */
  val isIdle: Boolean get() = job.isCompleted

  // ---- API --------------------------------------------------------------

  /** Dial the gateway. No-op when revoked, already up or dialling, or
   *  inside a hold-off that is not yet over. */
  fun start(): Unit = post { doStart() }

  /** Local teardown: say goodbye if up, close the socket and every
   *  stream. */
  fun stop(reason: String): Unit = post { doStop(reason) }

  /** Kill everything for good. The Tunnel must not be used afterwards. */
  fun shutdown() = post {
    doStop("shutdown")
    // Closing the channel stops further posts. Cancelling the scope then ends the loop running
    // this very block, along with every timer.
    events.close()
    scope.cancel()
  }

  /** Network connectivity returned: probe a live socket, or cut a stale
   *  backoff pause short. */
  fun networkChanged(): Unit = post { doNetworkChanged() }

  /** The default transport changed (Wi-Fi ↔ cellular). [oldNetworkGone]
   *  tells whether the old network was already lost when the switch was
   *  seen. */
  fun networkSwitched(oldNetworkGone: Boolean): Unit = post { doNetworkSwitched(oldNetworkGone) }

  /** An out-of-band telemetry tick with [json] fields layered on. */
  fun sendTelemetry(json: JSONObject): Unit = post { telemetryNow(json) }

  // ---- session brain ----------------------------------------------------

  private fun setState(next: ConnState, detail: String? = null) {
    val prev = _state.value
    // Re-setting the same state does not notify the listener.
    if (next == prev) return
    // The state is orchestrated here, serialized by the event loop, so
    // this can only trip on a programming error — log it instead of
    // corrupting the line.
    if (!canTransition(prev, next))
      deps.log("[CONNECT CORE] unexpected move $prev -> $next")
    _state.value = next
    // A throwing listener must not abort the transition that is already stored.
    try { listener.onState(next, detail) } catch (_: Exception) {}
  }

  private fun doStart() {
    if (revoked || _state.value == ConnState.REVOKED) return // dead for good
    if (_state.value == ConnState.UP || ws != null) return // already live or mid-handshake
    // notBefore is set only by holdAndRetry, so only an OLD or 4409/4429 hold-off blocks a start.
    // An ordinary backoff retry is cancelled and the tunnel dials at once.
    if (holdOffPending()) return // backoff not yet due
    if (!hasKey()) { setState(ConnState.UNPAIRED, "no_key"); return }
    retryJob?.cancel()
    backoff.reset()
    // Waiting states such as OFFLINE, CLOCK_WRONG and OLD are kept; connect() decides whether to
    // move.
    if (_state.value == ConnState.IDLE || _state.value == ConnState.STOPPED)
      setState(ConnState.CONNECTING)
    connect()
  }

  /**
   * Reading publicKeyB64 serves as the probe. An IllegalStateException from it means there is no
   * key.
   */
  private fun hasKey(): Boolean = try { key.publicKeyB64; true } catch (e: IllegalStateException) { false }

  private fun doStop(reason: String) {
    cancelTimers()
    retryJob?.cancel()
    val prevState = _state.value
    // Say goodbye where a live session exists; only a socket WE still
    // hold, during the handshake included, gets closed.
    if (ws != null && prevState == ConnState.UP) send(FrameType.BYE, 0, json(JSONObject().put("reason", reason)))
    setState(ConnState.STOPPED, reason)
    val pending = ws
    // ws is cleared before the close so this socket's own onClosing/onClosed callbacks fail the
    // identity guard, and onClose never runs for a local stop. Only the shutdown close handled
    // here and no redial follows.
    ws = null
    try { pending?.close(1000, null) } catch (_: Exception) {}
    mux.closeAll()
  }

  // ---- connection lifecycle ---------------------------------------------

  /** Open the single gateway socket (handshake itself rides frames). */
  private fun connect() {
    val prevState = _state.value
    // A retry timer that fires after a stop or revoke does nothing here.
    if (prevState == ConnState.STOPPED || prevState == ConnState.REVOKED || revoked) return
    // Keep the informative waiting states; only set CONNECTING from a
    // state where it is itself a real move.
    if (prevState !in setOf(ConnState.OFFLINE, ConnState.CLOCK_WRONG, ConnState.OLD, ConnState.CONNECTING))
      setState(ConnState.CONNECTING)
    opened = false
    localClose = null
    rx = ByteArray(0)
    _welcome.value = null
    val request = try {
      Request.Builder().url(cfg.url(hostIndex)).build()
    } catch (e: IllegalArgumentException) {
      // A misconfigured gateway URL (e.g. missing the ws:// scheme) must
      // not crash the tunnel: treat it as an ordinary retryable failure.
      deps.log("[CONNECT CORE] bad gateway url: ${e.message}")
      // hostIndex is not advanced here, so every retry builds the same URL until something else
      // changes it.
      scheduleRetry(backoff.next())
      return
    }
    // Every websocket callback hops onto the control loop first
    // (OkHttp's threads must never touch session state), guarded by
    // socket identity: a superseded socket's late events are ignored.
    val sock = deps.webSocketFactory().newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        post { if (ws === webSocket) onOpen() }
      }
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val data = bytes.toByteArray()
        post { if (ws === webSocket) onMessage(data) }
      }
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        try { webSocket.close(1000, null) } catch (_: Exception) {}
        // Both onClosing and onClosed post onClose for the same socket. The first one clears ws,
        // so the second one fails the guard and is dropped.
        post { if (ws === webSocket) onClose(code, null) }
      }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        post { if (ws === webSocket) onClose(code, null) }
      }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        post { if (ws === webSocket) onClose(1006, t) }
      }
    })
    ws = sock
    upgradeJob?.cancel()
    upgradeJob = launchTimer {
      delay(cfg.connectTimeoutMs)
      // Closes as a never-opened socket, so onClose rotates the host and backs off.
      if (ws === sock && !opened) terminate(null) // TCP hung before the upgrade
    }
  }

  private fun onOpen() {
    opened = true
    upgradeJob?.cancel()
    lastRxAt = deps.now()
    lastPingAt = lastRxAt
    // This same value goes into the hello, the signed authBytes and the auth frame. It must stay
    // unchanged from onOpen until the challenge is answered.
    helloClock = lastRxAt
    send(
      FrameType.HELLO, 0, json(
        JSONObject()
          .put("v", 1)
          .put("deviceId", cfg.deviceId)
          .put("appVersion", cfg.appVersion)
          .put("os", "android")
          .put("osVersion", cfg.osVersion)
          .put("clockMs", helloClock)
      )
    )
    tickJob?.cancel()
    tickJob = launchTimer {
      while (true) {
        delay(cfg.tickMs)
        tick()
      }
    }
  }

  private fun tick() {
    if (ws == null || !opened) return
    val now = deps.now()
    // Any inbound frame, including handshake frames, advances lastRxAt. A silent gateway before
    // the welcome is therefore also cut. Detection can lag deadAfterMs by up to one tickMs.
    if (now - lastRxAt > cfg.deadAfterMs) {
      // No frame in the dead window: kill this socket rather than wait
      // for the OS to notice the link is gone.
      deps.log("[CONNECT CORE] no frame for too long: socket dead, redialling")
      terminate("dead")
      return
    }
    // Pings start only after the welcome, so before UP only the dead check runs.
    if (_state.value == ConnState.UP && now - lastPingAt >= cfg.pingEveryMs) {
      lastPingAt = now
      send(FrameType.PING, 0, json(JSONObject().put("t", now)))
    }
  }

  /** Kill the current socket; [onClose] decides what happens next. */
  private fun terminate(why: String?) {
    val sock = ws ?: return
    localClose = why
    try { sock.cancel() } catch (_: Exception) {} // RST: skip the close handshake on a dead link
    // onClose runs right here rather than waiting for the failure callback that cancel() triggers.
    // That later callback sees ws already null and is ignored.
    onClose(1006, null)
  }

  private fun cancelTimers() {
    tickJob?.cancel(); tickJob = null
    probeJob?.cancel(); probeJob = null
    telemetryJob?.cancel(); telemetryJob = null
    upgradeJob?.cancel(); upgradeJob = null
  }

  private fun scheduleRetry(ms: Long) {
    retryJob?.cancel()
    retryJob = launchTimer {
      delay(ms)
      // Cleared before connect(). Otherwise doStart's hold-off test and NetworkSwitch.decide would
      // still treat this finishing timer as a pending retry, and a scheduleRetry made inside
      // connect() would cancel this same job.
      retryJob = null // this timer just completed: mark it consumed before the connect
      connect()
    }
  }

  /** A hold-off from [holdAndRetry] is still running: its retry is pending and not yet due. */
  private fun holdOffPending(): Boolean = retryJob?.isActive == true && deps.now() < notBefore

  /** Hold off redialling for [ms] and schedule exactly one retry then.
   *  doStart obeys [notBefore], so a start inside the hold-off window
   *  is a no-op. */
  private fun holdAndRetry(ms: Long) {
    notBefore = deps.now() + ms
    scheduleRetry(ms)
  }

  private fun onClose(code: Int, error: Throwable?) {
    val wasOpen = opened
    val wasUp = _state.value == ConnState.UP
    ws = null
    rx = ByteArray(0)
    cancelTimers()
    mux.closeAll()
    val local = localClose; localClose = null
    // "stop" closes and a STOPPED or revoked tunnel never redial from here.
    if (_state.value == ConnState.STOPPED || revoked || _state.value == ConnState.REVOKED || local == "stop") return

    if (local == "skew" || code == CloseCode.SKEW) { // clock skew: signing can never succeed
      // Clearing notBefore means a start during the clock wait redials immediately instead of
      // waiting the 60 s retry.
      notBefore = 0L
      setState(ConnState.CLOCK_WRONG, "close $code")
      scheduleRetry(CLOCK_RETRY_MS)
      return
    }
    if (code == CloseCode.OLD) { // too old: wait out the long hold-off
      setState(ConnState.OLD, "close $code")
      holdAndRetry(OLD_RETRY_MS)
      return
    }
    if (code == CloseCode.DUP || code == CloseCode.RATE) {
      setState(ConnState.CONNECTING, "close $code")
      // The hold is the larger of 30 s and the next backoff step. A shorter early step is
      // stretched to 30 000 ms.
      holdAndRetry(max(30_000L, backoff.next(false)))
      return
    }
    // A network-switch handoff that lost the old path: redial at once
    // with a fresh backoff — this is the whole point of noticing a
    // switch.
    if (local == "switch" || (wasOpen && switchUntil != 0L && deps.now() <= switchUntil)) {
      switchUntil = 0L
      retryJob?.cancel()
      backoff.reset()
      setState(ConnState.CONNECTING, "network switch")
      connect()
      return
    }
    var everUp = wasUp
    // A close from the dead-socket check is passed to the backoff as not having been up, even if a
    // welcome had arrived.
    if (local == "dead") everUp = false
    // A never-opened connect caused by a resolve/refused/timeout error
    // means the gateway is unreachable right now: show OFFLINE but keep
    // redialling on the backoff.
    val unreachable = !wasOpen && (error is UnknownHostException
      || error is SocketException || error is SocketTimeoutException)
    // Host rotation: a host that never got us open rotates to the next.
    if (!wasOpen) {
      // Rotation happens only with more than one host. onWelcome resets hostIndex to 0.
      if (cfg.allHosts().size > 1) hostIndex += 1
    }
    setState(if (unreachable) ConnState.OFFLINE else ConnState.CONNECTING, "close $code")
    scheduleRetry(backoff.next(everUp))
  }

  /** A transport handoff: let [NetworkSwitch] choose between doing
   *  nothing, probing the live socket, and redialling at once. */
  private fun doNetworkSwitched(oldNetworkGone: Boolean) {
    // A set revoked flag is reported as REVOKED even if the state has not moved yet. The last
    // argument uses the same hold-off test as doStart.
    val action = NetworkSwitch.decide(
      if (revoked) ConnState.REVOKED else _state.value,
      ws != null,
      oldNetworkGone,
      holdOffPending(),
    )
    when (action) {
      NetworkSwitch.Action.NOTHING -> Unit
      NetworkSwitch.Action.PROBE -> {
        // The switch window covers the whole probe timeout plus a short
        // grace.
        switchUntil = deps.now() + cfg.probeTimeoutMs + SWITCH_GRACE_MS
        doNetworkChanged(redialOnTimeout = true)
      }
      NetworkSwitch.Action.REDIAL_NOW -> redialNow()
    }
  }

  private fun redialNow() {
    deps.log("[CONNECT CORE] network switch: redialling now")
    if (ws != null) {
      // Reuse the dead-socket path: a "switch" close makes onClose()
      // redial at once.
      terminate("switch")
      return
    }
    // No live socket — a pending stale retry (which still carries the old
    // backoff). Cancel and redial at once.
    retryJob?.cancel()
    backoff.reset()
    connect()
  }

  /** Network is back: a live socket gets a ping probe that kills it if
   *  nothing arrives within the probe timeout; a socket-less tunnel
   *  waiting out a backoff (not a server hold-off) redials after a short jitter instead. */
  private fun doNetworkChanged(redialOnTimeout: Boolean = false) {
    val s = _state.value
    val sock = ws
    if (s == ConnState.UP && sock != null) {
      send(FrameType.PING, 0, json(JSONObject().put("t", deps.now()))) // force a ping probe now
      probeJob?.cancel()
      val seenRx = lastRxAt
      probeJob = launchTimer {
        delay(cfg.probeTimeoutMs)
        probeJob = null
        // Dead ONLY if the socket we probed is still in place and
        // still silent since the ping (a pong, or anything else from
        // the gateway, advances lastRxAt).
        if (lastRxAt == seenRx && ws === sock) terminate(if (redialOnTimeout) "switch" else "dead")
      }
    } else if ((s == ConnState.OFFLINE || s == ConnState.CONNECTING) && sock == null
      && !holdOffPending()) { // a 4409/4429 hold-off is waited out, as in doStart
      // Prompt recovery for an outage waited out at a (potentially
      // grown) backoff: reconnect after a short jitter instead of at the
      // stale delay.
      backoff.reset()
      // With rand() = 0.4, the delay is 500 + 1 000 = 1 500 ms.
      scheduleRetry((500 + deps.rand() * 2_500).roundToLong())
    }
  }

  // ---- wire -------------------------------------------------------------

  private fun json(o: JSONObject): ByteArray = o.toString().toByteArray(Charsets.UTF_8)

  internal fun send(type: Int, streamId: Long, payload: ByteArray): Boolean {
    val sock = ws ?: return false
    return try {
      // Returns false when there is no socket, when OkHttp refuses the frame, or when encoding or
      // sending throws.
      sock.send(encodeFrame(Frame(type, 0, streamId, payload)).toByteString())
    } catch (_: Exception) {
      false
    }
  }

  internal fun count(inBytes: Long, outBytes: Long) {
    val (i, o) = _bytes.value
    _bytes.value = (i + inBytes) to (o + outBytes)
  }

  private fun onMessage(data: ByteArray) {
    lastRxAt = deps.now()
    val (frames, rest) = try {
      // Inbound data is concatenated only while leftover partial bytes exist.
      decodeFrames(if (rx.isEmpty()) data else rx + data)
    } catch (e: IllegalArgumentException) {
      // Malformed framing: a broken or hostile peer; drop the connection.
      deps.log("[CONNECT CORE] bad frame: ${e.message}")
      rx = ByteArray(0)
      terminate(null)
      return
    }
    // Bytes of an unfinished trailing frame wait here for the next message.
    rx = rest
    for (f in frames) {
      if (ws == null) return // a prior frame (revoke, skew) killed the tunnel
      try {
        onFrame(f)
      } catch (e: Exception) {
        deps.log("[CONNECT CORE] frame ${f.type} failed: ${e.message}")
      }
    }
  }

  @Throws(JSONException::class)
  private fun onFrame(f: Frame) {
    when (f.type) {
      FrameType.CHALLENGE -> onChallenge(f.json())
      FrameType.WELCOME -> onWelcome(f.json())
      FrameType.PONG -> { // measures the round trip of our ping
        val t0 = f.json().optLong("t", 0)
        if (t0 > 0) rttMs = max(0L, deps.now() - t0)
        // A pong answers any pending probe and ends the switch window.
        probeJob?.cancel(); probeJob = null
        switchUntil = 0L
      }
      // A ping without "t" is echoed with a JSON null.
      FrameType.PING -> send(FrameType.PONG, 0, json(JSONObject().put("t", f.json().opt("t") ?: JSONObject.NULL)))
      FrameType.OPEN -> mux.onOpen(f.streamId, f.json())
      FrameType.DATA -> mux.onData(f.streamId, f.payload)
      FrameType.WINDOW -> mux.onWindow(f.streamId, f.json())
      FrameType.CLOSE -> mux.onClose(f.streamId)
      FrameType.RESET -> mux.onReset(f.streamId)
      FrameType.REVOKE -> onRevoke(f.json())
      FrameType.NOTICE -> try { listener.onNotice(f.json().optString("text", "")) } catch (_: Exception) {}
      // Any other frame type drops silently.
    }
  }

  @Throws(JSONException::class)
  private fun onChallenge(m: JSONObject) {
    if (m.has("serverTimeMs")) {
      val skew = deps.now() - m.optLong("serverTimeMs", 0)
      if (abs(skew) > cfg.maxSkewMs) {
        // Marking "skew" before the close makes the later onClose go to CLOCK_WRONG with a 60 s
        // retry instead of backoff. Example: now 1_000_000 and server 940_000 gives skew +60_000
        // ms, meaning the device clock is ahead.
        localClose = "skew"
        setState(ConnState.CLOCK_WRONG, "skew $skew ms")
        closeQuietly()
        return
      }
    }
    val sig = try {
      Base64.getEncoder().encodeToString(
        key.sign(authBytes(m.getString("nonce"), cfg.deviceId, helloClock))
      )
    } catch (e: IllegalStateException) {
      // "stop" makes the coming onClose return without scheduling a retry, so a device with no key
      // stays UNPAIRED.
      localClose = "stop" // no key to sign with: treat as a dead-end stop
      setState(ConnState.UNPAIRED, "no_key")
      closeQuietly()
      return
    }
    send(
      FrameType.AUTH, 0, json(
        JSONObject()
          .put("deviceId", cfg.deviceId)
          .put("clockMs", helloClock)
          .put("sig", sig)
      )
    )
  }

  private fun closeQuietly() {
    val sock = ws ?: return
    try { sock.close(1000, null) } catch (_: Exception) {}
  }

  private fun onWelcome(m: JSONObject) {
    // The tunnel has proven itself: back to the first host, clear the
    // hold-off and reset the backoff.
    val w = Welcome.from(m)
    hostIndex = 0
    notBefore = 0L
    _welcome.value = w
    _lines.value = w.lines
    backoff.reset()
    setState(ConnState.UP)
    telemetryJob?.cancel()
    telemetryJob = launchTimer {
      while (true) {
        delay(cfg.telemetryEveryMs)
        telemetryNow(JSONObject())
      }
    }
  }

  /** A revoke landed: wipe the key, drop every stream and timer, and
   *  refuse every future start. */
  private fun onRevoke(m: JSONObject) {
    // The flag is set first so every later onClose returns early and doStart refuses, even before
    // the close arrives.
    revoked = true
    try { key.wipe() } catch (_: Exception) {}
    mux.closeAll()
    cancelTimers()
    retryJob?.cancel()
    _lines.value = emptyList()
    // An empty reason is reported as a null detail.
    setState(ConnState.REVOKED, m.optString("reason", "").ifEmpty { null })
    localClose = "stop"
    closeQuietly()
  }

  private fun telemetryNow(extra: JSONObject): Boolean {
    if (_state.value != ConnState.UP) return false
    val obj = JSONObject().put("egressProbeIp", JSONObject.NULL).put("vpnSuspected", false)
    // A failing telemetryExtra only drops its own fields; the tick still goes out.
    val ex = try { deps.telemetryExtra() } catch (_: Exception) { JSONObject() }
    // Layering order: fixed defaults, then telemetryExtra, then the caller's fields. rttMs and the
    // byte counters are written last and override any key of the same name.
    for (k in ex.keys()) obj.put(k, ex.get(k))
    for (k in extra.keys()) obj.put(k, extra.get(k))
    val (bi, bo) = _bytes.value
    obj.put("rttMs", rttMs ?: JSONObject.NULL)
      .put("bytesIn", bi).put("bytesOut", bo).put("sleepResumes", 0)
    return send(FrameType.TELEMETRY, 0, json(obj))
  }

  private companion object {
    const val CLOCK_RETRY_MS = 60_000L
    /**
     * 30 minutes.
     */
    const val OLD_RETRY_MS = 1_800_000L
    const val SWITCH_GRACE_MS = 2_000L
  }
}
