package ma.dawud.connect.service

import android.util.Log

import kotlin.random.Random

import kotlinx.coroutines.delay

import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.tunnel.resumeDelay

/**
 * After a wake, resume after a *jittered* delay: rebind the tunnel if it is up, start it otherwise.
 */
internal suspend fun resumeAfterWake(service: ConnectService, why: String) {
    val delayMs = resumeDelay { Random.nextDouble() }
    Log.i("DawudConnect", "[CONNECT SERVICE]: wake ($why), resuming in $delayMs ms")
    delay(delayMs)
    val tunnel = service.tunnel ?: return
    if (tunnel.state.value == ConnState.UP) tunnel.networkChanged()
    else tunnel.start()
}
