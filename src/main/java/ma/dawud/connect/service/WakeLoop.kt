/*
 * Every sixty seconds, if the tunnel is not UP, re-applies the wake policy to the current state
 * and lines and calls drops.check.
 */
package ma.dawud.connect.service

import kotlinx.coroutines.delay
import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.tunnel.Tunnel

internal suspend fun ConnectService.wakeLoop(tunnel: Tunnel) {
    while (true) {
        delay(60_000)
        if (tunnel.state.value != ConnState.UP) {
            applyWakePolicy(tunnel.state.value, tunnel.lines.value); drops.check(tunnel.state.value, false)
        }
    }
}
