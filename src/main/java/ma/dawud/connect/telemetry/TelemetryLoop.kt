package ma.dawud.connect.telemetry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import ma.dawud.connect.tunnel.ConnState

/**
 * Owns egress re-probing. Runs ONLY while the tunnel is [ConnState.UP] and re-probes at the
 * fixed cadence ([probeEveryMs]). A failed probe stores `null` as the current egress.
 *
 * (a) cadence: [probe] fires every [probeEveryMs];
 * (b) `tunnelState != UP`: `collectLatest` on the UP predicate cancels the loop immediately.
 */
class TelemetryLoop(
    private val scope: CoroutineScope,
    private val state: StateFlow<ConnState>,
    private val probe: suspend () -> Egress?,
    private val probeEveryMs: Long = 6 * 60 * 60 * 1000L, // fixed 6 hours
) {
    /** Result of the most recent probe; `null` after a failed probe. */
    @Volatile
    var egress: Egress? = null
        private set

    private var job: Job? = null

    /**
     * Starts observing the tunnel state. While UP, probes immediately and then on the fixed
     * [probeEveryMs] cadence. Idempotent. `collectLatest` guarantees a running probe loop is
     * cancelled the instant the state flips.
     */
    fun start() {
        // Further calls do nothing until stop() clears job.
        if (job != null) return
        job = scope.launch {
            // distinctUntilChanged keeps repeated UP emissions from restarting the loop and
            // probing early.
            state.map { it == ConnState.UP }.distinctUntilChanged().collectLatest { up ->
                if (!up) return@collectLatest // (b) down → cancel everything, no probes
                // This runs only while UP. Going down cancels it but leaves egress at its last
                // value.
                while (true) {
                    egress = safeProbe()
                    delay(probeEveryMs) // fixed 6 h cadence
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Probe, turning any non-cancellation failure into `null`. */
    private suspend fun safeProbe(): Egress? =
        try {
            probe()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a state flip or stop() ends the loop instead of
            // recording a failed probe as null.
            throw e
        } catch (_: Exception) {
            null
        }
}
