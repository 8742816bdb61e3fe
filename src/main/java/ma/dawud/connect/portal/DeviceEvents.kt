package ma.dawud.connect.portal

import kotlin.math.max
import ma.dawud.connect.tunnel.ConnState

/**
 * Pure model of what the portal's device screen should show for a live
 * [ConnState].
 */
object DeviceEvents {
    /** How long a device may be down before it is reported as "down". */
    const val WAIT_MS = 180_000L

    /** States meaning re-pairing is needed regardless of timers. */
    private val RELINK = setOf(
        ConnState.REVOKED, ConnState.UNPAIRED, ConnState.ENROLLING,
    )

    /**
     * A revoked or unpaired flag forces relink even if the state itself looks live.
     */
    private fun isRelink(state: ConnState, revoked: Boolean, paired: Boolean): Boolean =
        revoked || !paired || state in RELINK

    /**
     * SLEEPING counts as up, so no down countdown runs.
     */
    private fun isUp(state: ConnState): Boolean =
        state == ConnState.UP || state == ConnState.SLEEPING

    /** Converts the elapsed-clock time [since] to wall-clock time; [nowWall] if absent. */
    private fun eventWall(nowWall: Long, nowElapsed: Long, since: Long?): Long =
        if (since != null) nowWall - max(0L, nowElapsed - since) else nowWall

    /**
     * Null when no countdown applies: relink, up, or WAIT_MS already used up. With downSince 1_000
     * and nowElapsed 61_000, the result is 120_000.
     */
    fun msUntilDown(
        state: ConnState,
        revoked: Boolean,
        paired: Boolean,
        downSince: Long?,
        nowElapsed: Long,
    ): Long? {
        if (isRelink(state, revoked, paired) || isUp(state)) return null
        // A missing downSince counts as down starting now, so a full WAIT_MS remains.
        val remaining = (downSince ?: nowElapsed) + WAIT_MS - nowElapsed
        return if (remaining > 0) remaining else null
    }

    fun event(
        state: ConnState,
        revoked: Boolean,
        paired: Boolean,
        downSince: Long?,
        upSince: Long?,
        nowElapsed: Long,
        nowWall: Long,
    ): DeviceEvent = when {
        // Unpaired with no live cause yet — no history to ground timestamps in.
        !paired && !revoked && state == ConnState.IDLE && downSince == null ->
            DeviceEvent("none", nowWall)
        // Relink is checked before up, so a revoked device in UP still reports "relink".
        isRelink(state, revoked, paired) ->
            DeviceEvent("relink", eventWall(nowWall, nowElapsed, downSince))
        isUp(state) ->
            DeviceEvent("up", eventWall(nowWall, nowElapsed, upSince))
        else -> {
            val since = downSince ?: nowElapsed
            // Exactly WAIT_MS elapsed already counts as "down".
            val name = if (nowElapsed - since >= WAIT_MS) "down" else "waiting"
            DeviceEvent(name, eventWall(nowWall, nowElapsed, since))
        }
    }
}
