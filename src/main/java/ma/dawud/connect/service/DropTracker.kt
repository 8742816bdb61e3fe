/*
 * Runs the drop and relink rules against UiBridge's shared downSince and dropNotified fields, and
 * calls the injected show and clear functions. check is @Synchronized, so its read-then-set of
 * dropNotified is serialized for callers on this instance.
 */
package ma.dawud.connect.service

import ma.dawud.connect.tunnel.ConnState

/**
 * Applies [DropNotifier]'s decisions to the shared UI state: shows a drop or
 * relink notification at most once, and clears the drop notification when
 * the tunnel is back `UP`.
 */
class DropTracker(
    private val ui: UiBridge,
    private val now: () -> Long,
    private val show: (DropNotifier.Decision) -> Unit,
    private val clear: () -> Unit,
) {
    /**
     * This class only ever sets this flag, so each DropTracker instance shows at most one relink
     * notification.
     */
    private var relinkNotified = false

    /** Called with each observed state; [relink] reports a relink instead of a drop. */
    @Synchronized
    fun check(state: ConnState, relink: Boolean) {
        if (relink) {
            // A null downSince is harmless here, because decide returns on the relink branch
            // before it reads downSince.
            val decision = DropNotifier.decide(null, now(), relinkNotified, relink = true)
            if (decision != DropNotifier.Decision.NOTHING) {
                relinkNotified = true
                show(decision)
            }
            return
        }
        if (state == ConnState.UP) {
            // Clearing only when an alert was shown means repeated UP reports don't call clear
            // again.
            if (ui.dropNotified) {
                ui.dropNotified = false
                clear()
            }
            return
        }
        // Any state that isn't a drop yields a null start, and decide then returns NOTHING.
        val downSince = if (DropNotifier.countsAsDrop(state)) ui.downSince.value else null
        val decision = DropNotifier.decide(downSince, now(), ui.dropNotified)
        // Only NOTIFY_INTERNET can arrive here, because relink is false on this path.
        if (decision == DropNotifier.Decision.NOTIFY_INTERNET) {
            ui.dropNotified = true
            show(decision)
        }
    }

    /** Time until the drop notification becomes due; `null` when the state
     * isn't a drop or the user was already notified. */
    fun msUntilDue(state: ConnState): Long? = if (!ui.dropNotified && DropNotifier.countsAsDrop(state))
        DropNotifier.msUntilDue(ui.downSince.value, now()) else null
}
