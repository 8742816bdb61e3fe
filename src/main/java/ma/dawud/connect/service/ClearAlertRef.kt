/*
 * Adapts ConnectService.clearAlert into a no-argument function value for callers.
 */
package ma.dawud.connect.service

internal class ClearAlertRef(private val receiver: ConnectService) : () -> Unit {
    override fun invoke() {
        receiver.clearAlert()
    }
}
