/*
 * Callbacks through which the tunnel reports state changes, notices and refused host ports.
 */
package ma.dawud.connect.tunnel

interface TunnelListener {
    fun onState(s: ConnState, detail: String?)
    fun onNotice(text: String)
    fun onRefused(host: String, port: Int)
}
