/*
 * Splits each combined state-and-lines pair, hands the state to the DownWatch first, then
 * re-applies the service's wake policy using both values.
 */
package ma.dawud.connect.service

import kotlinx.coroutines.flow.FlowCollector
import ma.dawud.connect.tunnel.ConnState

internal class StateLinesCollector(
    private val dw: DownWatch,
    private val service: ConnectService,
) : FlowCollector<Pair<ConnState, List<String>>> {
    override suspend fun emit(pair: Pair<ConnState, List<String>>) {
        val (st, ln) = pair
        dw.onState(st)
        service.applyWakePolicy(st, ln)
    }
}
