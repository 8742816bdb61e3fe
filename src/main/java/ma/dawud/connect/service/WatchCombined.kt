package ma.dawud.connect.service

import kotlinx.coroutines.flow.combine
import ma.dawud.connect.tunnel.Tunnel

// Every state or lines update goes to the down-watch and re-applies the wake policy.
internal suspend fun ConnectService.watchCombined(tunnel: Tunnel, dw: DownWatch) {
    // combine emits nothing until both state and lines have emitted once.
    combine(tunnel.state, tunnel.lines) { st, ln -> st to ln }.collect(StateLinesCollector(dw, this))
}
