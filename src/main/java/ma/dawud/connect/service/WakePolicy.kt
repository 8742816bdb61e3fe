package ma.dawud.connect.service

import ma.dawud.connect.tunnel.ConnState

/**
 * Pure battery-safety policy for the wake lock (no android.* dependency).
 *
 * Hold while UP with lines present, and for a bounded recovery window after the tunnel left UP;
 * release otherwise. DOWN-ness is measured from when the UP left (msSinceLeftUp).
 */
object WakePolicy {
    enum class Action { HOLD, RELEASE }

    /** How long a dropped tunnel gets to self-recover before the CPU locks are released. */
    const val HOLD_WHILE_DOWN_MS = 15 * 60_000L

    /**
     * IDLE and UP are outside this set, so an idle tunnel always releases.
     */
    val DOWN = setOf(ConnState.CONNECTING, ConnState.OFFLINE, ConnState.CLOCK_WRONG, ConnState.OLD)

    fun decide(state: ConnState, lines: List<String>, msSinceLeftUp: Long?): Action = when {
        // UP with no lines falls through to RELEASE.
        state == ConnState.UP && lines.isNotEmpty() -> Action.HOLD
        // Strict bound. 899_999 ms holds, 900_000 ms (15 minutes) releases. An unknown drop time
        // releases.
        state in DOWN && msSinceLeftUp != null && msSinceLeftUp < HOLD_WHILE_DOWN_MS -> Action.HOLD
        else -> Action.RELEASE
    }
}
