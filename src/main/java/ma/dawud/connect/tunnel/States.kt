/*
 * Defines the allowed connection-state changes as a fixed table of target sets, queried through
 * canTransition. Every state except STOPPED may move to STOPPED, and IDLE can only be re-entered
 * from STOPPED. Only CONNECTING, SLEEPING, OFFLINE, OLD and CLOCK_WRONG accept a move to
 * themselves, so repeating UP or STOPPED is refused. UP is reached only from CONNECTING, OFFLINE,
 * OLD or CLOCK_WRONG, and SLEEPING never goes straight to UP.
 */
package ma.dawud.connect.tunnel

/** Allowed state transitions; a state without an entry allows none. */
private val table: Map<ConnState, Set<ConnState>> = mapOf(
    ConnState.IDLE to setOf(
        ConnState.UNPAIRED, ConnState.CONNECTING, ConnState.STOPPED,
    ),
    ConnState.UNPAIRED to setOf(
        ConnState.ENROLLING, ConnState.STOPPED,
    ),
    ConnState.ENROLLING to setOf(
        ConnState.UNPAIRED,
        ConnState.CONNECTING,
        ConnState.OFFLINE,
        ConnState.STOPPED,
    ),
    ConnState.CONNECTING to setOf(
        ConnState.UP,
        ConnState.OFFLINE,
        ConnState.CONNECTING,
        ConnState.SLEEPING,
        ConnState.REVOKED,
        ConnState.OLD,
        ConnState.CLOCK_WRONG,
        ConnState.STOPPED,
        ConnState.UNPAIRED,
    ),
    ConnState.UP to setOf(
        ConnState.CONNECTING,
        ConnState.OFFLINE,
        ConnState.SLEEPING,
        ConnState.REVOKED,
        ConnState.OLD,
        ConnState.CLOCK_WRONG,
        ConnState.STOPPED,
    ),
    ConnState.SLEEPING to setOf(
        ConnState.CONNECTING,
        ConnState.STOPPED,
        ConnState.SLEEPING,
    ),
    ConnState.OFFLINE to setOf(
        ConnState.CONNECTING,
        ConnState.UP,
        ConnState.OFFLINE,
        ConnState.SLEEPING,
        ConnState.CLOCK_WRONG,
        ConnState.OLD,
        ConnState.REVOKED,
        ConnState.STOPPED,
    ),
    ConnState.REVOKED to setOf(
        ConnState.UNPAIRED,
        ConnState.ENROLLING,
        ConnState.STOPPED,
    ),
    ConnState.OLD to setOf(
        ConnState.CONNECTING,
        ConnState.UP,
        ConnState.OLD,
        ConnState.SLEEPING,
        ConnState.STOPPED,
    ),
    ConnState.CLOCK_WRONG to setOf(
        ConnState.CONNECTING,
        ConnState.UP,
        ConnState.CLOCK_WRONG,
        ConnState.OFFLINE,
        ConnState.SLEEPING,
        ConnState.STOPPED,
    ),
    ConnState.STOPPED to setOf(
        ConnState.CONNECTING,
        ConnState.UNPAIRED,
        ConnState.IDLE,
    ),
)

/**
 * A state missing from the table yields null, which the == true comparison turns into false. For
 * example, canTransition(UP, UP) is false while canTransition(OFFLINE, OFFLINE) is true.
 */
fun canTransition(from: ConnState, to: ConnState): Boolean = table[from]?.contains(to) == true
