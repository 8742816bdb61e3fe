/*
 * Pure timing rules for drop and relink alerts: the callers pass in the drop start and the current
 * time, and get back a decision or a delay. DropTracker combines decide, msUntilDue and
 * countsAsDrop with the shared UI state.
 */
package ma.dawud.connect.service

import ma.dawud.connect.tunnel.ConnState

/**
 * Decides when a connection drop becomes a user-visible notification.
 * Kept free of Android and of a real clock so the decision can be tested
 * on its own.
 */
object DropNotifier {
    /** How long a drop must last before the user is told: 3 minutes. */
    const val WAIT_MS = 3 * 60 * 1000L

    /** Notification channel for drop alerts. */
    const val CHANNEL_ID = "alerts"

    /** Notification id for drop alerts. */
    const val NOTIF_ID = 2

    enum class Decision { NOTHING, NOTIFY_INTERNET, NOTIFY_RELINK }

    /** Nothing once [alreadyNotified]; otherwise a relink is reported at once,
     * and a drop is reported once it has lasted [WAIT_MS]. `downSince` is the
     * instant the tunnel left `UP`, or `null` when no drop is being timed. */
    fun decide(
        downSince: Long?,
        now: Long,
        alreadyNotified: Boolean,
        relink: Boolean = false,
    ): Decision = when {
        // The order of the branches matters here: an earlier alert suppresses even a relink, and a
        // relink needs no downSince at all.
        alreadyNotified -> Decision.NOTHING
        relink -> Decision.NOTIFY_RELINK
        // Example: downSince 1,000 and now 181,000 gives 180,000, exactly WAIT_MS, so it notifies;
        // at now 180,999 it returns NOTHING.
        downSince != null && now - downSince >= WAIT_MS -> Decision.NOTIFY_INTERNET
        else -> Decision.NOTHING
    }

    /** Milliseconds until a drop that began at `downSince` reaches [WAIT_MS]
     * (never negative); null when there's no drop to time. */
    fun msUntilDue(downSince: Long?, now: Long): Long? =
        downSince?.let { maxOf(0L, it + WAIT_MS - now) }

    /** Which states count as a drop for the timer. */
    fun countsAsDrop(s: ConnState): Boolean = when (s) {
        // DropTracker passes a null downSince for every other state, UP included, so those states
        // never reach NOTIFY_INTERNET.
        ConnState.CONNECTING, ConnState.OFFLINE -> true
        else -> false
    }
}
