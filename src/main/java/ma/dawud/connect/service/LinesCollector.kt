/*
 * Copies each emitted lines list into the shared UI holder's lines value, doing the assignment
 * inside ui.write with the service.
 */
package ma.dawud.connect.service

import kotlinx.coroutines.flow.FlowCollector

internal class LinesCollector(private val service: ConnectService) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        ConnectService.ui.write(service) { ConnectService.ui.lines.value = value }
    }
}
