/*
 * Turns the tunnel's ordered state reports into calls to the injected arm and cancel functions,
 * and keeps a drop clock read through msUntilDue-style queries on msSinceLeftUp. The clock, arm
 * and cancel are all passed in, so the rules can run against a fake clock. Reports must reach
 * onState in the order they happened, because each decision compares the new state with the one
 * held in prev.
 */
package ma.dawud.connect.service

import ma.dawud.connect.tunnel.ConnState

/**
 * Follows the tunnel's state reports to drive the retry alarm: [arm] fires on
 * entry into a `WakePolicy.DOWN` state from outside that set, and [cancel]
 * fires when a settled state (`UP`, `REVOKED`, `UNPAIRED`) is newly reported.
 *
 * It also records the instant the connection last left `UP`. Until that has
 * happened, `downSince` falls back to construction time, which is the
 * earliest point this object can know about a drop.
 */
class DownWatch(
    private val now: () -> Long,
    private val arm: () -> Unit,
    private val cancel: () -> Unit,
) {
    /**
     * Null until the first report, which then counts as coming from outside the down set, so a
     * first report that is down arms at once.
     */
    private var prev: ConnState? = null

    /** Instant this connection last left `UP`; construction time until then. */
    private var downSince: Long = now()

    fun onState(s: ConnState) {
        val p = prev
        prev = s
        // Leaving UP starts the drop clock.
        if (p == ConnState.UP && s != ConnState.UP) {
            downSince = now()
        }
        // A state that is neither settled nor in WakePolicy.DOWN neither arms nor cancels. A
        // repeated settled state, such as UP then UP, skips cancel because s equals p, while a
        // first report of UP cancels because p is null.
        if (s != ConnState.UP && s != ConnState.REVOKED && s != ConnState.UNPAIRED) {
            // Arm only on entry into a down state, not while staying inside the set.
            if (s in WakePolicy.DOWN && (p == null || p !in WakePolicy.DOWN)) {
                arm()
            }
        } else if (s != p) {
            // Newly settled: the retry alarm is no longer needed.
            cancel()
        }
    }

    /** How long this connection has been away from `UP`. */
    fun msSinceLeftUp(): Long = now() - downSince
}
