package ma.dawud.connect.tunnel

/** Pure decision for network-path switches. The hold flag wins; while CONNECTING or
 *  OFFLINE a redial is always immediate. */
object NetworkSwitch {
    enum class Action { NOTHING, PROBE, REDIAL_NOW }

    fun decide(
        state: ConnState,
        hasSocket: Boolean,
        oldNetworkGone: Boolean,
        holdPending: Boolean,
    ): Action {
        if (holdPending) return Action.NOTHING // hold wins over probe/redial
        if (state == ConnState.UP) {
            // An open socket on a surviving network is probed; losing either forces a redial.
            return if (hasSocket && !oldNetworkGone) Action.PROBE else Action.REDIAL_NOW
        }
        if (state == ConnState.CONNECTING || state == ConnState.OFFLINE) return Action.REDIAL_NOW
        // Other states, including SLEEPING and REVOKED, ignore path changes.
        return Action.NOTHING
    }
}
