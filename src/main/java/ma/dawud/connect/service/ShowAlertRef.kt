/*
 * Adapts ConnectService.showAlert into a function value that takes a DropNotifier.Decision.
 */
package ma.dawud.connect.service

internal class ShowAlertRef(private val receiver: ConnectService) : (DropNotifier.Decision) -> Unit {
    override fun invoke(decision: DropNotifier.Decision) {
        receiver.showAlert(decision)
    }
}
