/*
 * Names each connection state; canTransition decides which moves between them are allowed.
 */
package ma.dawud.connect.tunnel

/** Connection lifecycle states. */
enum class ConnState {
    IDLE, UNPAIRED, ENROLLING, CONNECTING, UP, SLEEPING, OFFLINE, REVOKED, OLD, CLOCK_WRONG, STOPPED
}
