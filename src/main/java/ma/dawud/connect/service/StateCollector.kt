/*
 * For each connection state, the UI is updated before the service reacts, so REVOKED reaches
 * onRevoked and all others reach watchDrop.
 */
package ma.dawud.connect.service

import kotlinx.coroutines.flow.FlowCollector
import ma.dawud.connect.tunnel.ConnState

internal class StateCollector(private val service: ConnectService) : FlowCollector<ConnState> {
    override suspend fun emit(st: ConnState) {
        ConnectService.ui.setState(service, st)
        if (st == ConnState.REVOKED) service.onRevoked() else service.watchDrop(st)
    }
}
