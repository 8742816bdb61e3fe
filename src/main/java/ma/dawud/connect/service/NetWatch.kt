/*
 * Wraps a default-network callback so that callers see only edges: onChange when the default
 * network changes or is lost, and onVpn when the VPN transport bit differs from the last report.
 * Registration happens during construction and stop undoes it, so an instance listens from
 * creation until stop.
 */
package ma.dawud.connect.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Watches the default network. [onChange] fires when the default network
 * changes or is lost; [onVpn] fires when whether it is a VPN changes,
 * and once on the first capabilities report.
 */
class NetWatch(
    private val cm: ConnectivityManager,
    private val onChange: () -> Unit,
    private val onVpn: (Boolean) -> Unit,
) {
    /**
     * current, reported and vpn are read and written only under this NetWatch's monitor. onChange
     * and onVpn are called after the lock is released.
     */
    private var current: Network? = null
    private var reported = false
    private var vpn = false

    private val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Example: onAvailable(A) twice fires onChange once, while A followed by B fires it
            // twice.
            val changed = synchronized(this@NetWatch) { (network != current).also { current = network } }
            if (changed) onChange()
        }

        override fun onLost(network: Network) {
            // Losing a network other than current is ignored, so only the loss of the tracked
            // default network fires onChange.
            val was = synchronized(this@NetWatch) { (network == current).also { if (it) current = null } }
            if (was) onChange()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Report the VPN bit on first sight and whenever it changes.
            val isVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val changed = synchronized(this@NetWatch) {
                (!reported || isVpn != vpn).also { vpn = isVpn; reported = true }
            }
            if (changed) onVpn(isVpn)
        }
    }

    init { cm.registerDefaultNetworkCallback(cb) }

    /** Safe to call more than once: an already unregistered callback is ignored. */
    fun stop() {
        try {
            cm.unregisterNetworkCallback(cb)
        } catch (e: IllegalArgumentException) {
        }
    }
}
