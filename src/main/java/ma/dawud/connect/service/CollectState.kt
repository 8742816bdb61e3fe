package ma.dawud.connect.service

import ma.dawud.connect.tunnel.Tunnel

/** Mirrors the tunnel state into the UI; REVOKED goes to onRevoked, every other
 *  state goes to watchDrop. */
internal suspend fun ConnectService.collectState(tunnel: Tunnel) {
    // Suspends until the state flow completes or this coroutine is cancelled.
    tunnel.state.collect(StateCollector(this))
}
