/*
 * One pure decision, shared by GuardWorker and RetryReceiver, so the periodic job and the retry
 * alarm apply the same gate before they start or kick the service.
 */
package ma.dawud.connect.service

import ma.dawud.connect.tunnel.ConnState

/**
 * Period and gating of [GuardWorker]. 15 min is the minimum interval
 * WorkManager allows for a `PeriodicWorkRequest`.
 */
object GuardSchedule {
    /** Minimum interval for `PeriodicWorkRequest`. */
    const val PERIOD_MIN = 15L

    /** Unique work name of the guard job. */
    const val WORK_NAME = "dawud-connect-guard"

    enum class Decision { NONE, START, KICK }

    /** States in which a running service should have its tunnel kicked. */
    fun kickable(state: ConnState): Boolean = state in WakePolicy.DOWN

    /** What one guard tick does. Nothing unless the phone is paired,
     * consent is accepted and the device isn't revoked; then `START` when
     * the service isn't running, `KICK` when its tunnel is down. */
    fun decide(
        running: Boolean,
        state: ConnState,
        paired: Boolean,
        consentAccepted: Boolean,
        revoked: Boolean,
    ): Decision = when {
        // The gate is checked first, so an unpaired or revoked phone gets NONE even while the
        // service is stopped. A running service whose state is outside WakePolicy.DOWN also gets
        // NONE.
        !paired || !consentAccepted || revoked -> Decision.NONE
        !running -> Decision.START
        kickable(state) -> Decision.KICK
        else -> Decision.NONE
    }
}
