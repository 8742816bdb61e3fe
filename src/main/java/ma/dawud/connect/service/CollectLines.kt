/*
 * Collects the tunnel's lines flow, passing each emitted list to LinesCollector.
 */
package ma.dawud.connect.service

import ma.dawud.connect.tunnel.Tunnel

internal suspend fun ConnectService.collectLines(tunnel: Tunnel) {
    tunnel.lines.collect(LinesCollector(this))
}
