/*
 * Produces reconnect delays in milliseconds from a caller-supplied random source. Backoff grows
 * each delay from the previous one until reset clears that history.
 */
package ma.dawud.connect.tunnel

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong

private const val MIN_MS = 1000.0
private const val MAX_MS = 60000.0
private const val CLEAN_EXTRA_MS = 20000.0

private fun upperFor(attempt: Int): Double =
    minOf(MAX_MS, MIN_MS * 3.0.pow(max(0, attempt).toDouble() + 1))

fun resumeDelay(rand: () -> Double): Long = (5000 + rand() * 25000).roundToLong()

/** Full-jitter delay in [1s, prev*3] (cap 60s); a clean close adds up to 20s extra. */
class Backoff(private val rand: () -> Double) {
    private var attempt = 0
    private var prevMs = 0L

    fun next(cleanClose: Boolean = false): Long {
        // Only the first call after reset uses upperFor, because prevMs is at least 1000
        // afterwards. With rand 0.5, the delays run 2000, then 3500.
        val d = if (prevMs > 0) minOf(MAX_MS, max(MIN_MS, prevMs * 3.0)) else upperFor(attempt)
        var delay = minOf(MAX_MS, max(MIN_MS, MIN_MS + rand() * (d - MIN_MS)))
        // The extra is added after the 60s clamp, so a clean close can return more than 60s.
        if (cleanClose) delay += CLEAN_EXTRA_MS * rand()
        val ms = delay.roundToLong()
        prevMs = minOf(MAX_MS.toLong(), ms)
        attempt++
        return ms
    }

    fun reset() {
        attempt = 0
        prevMs = 0L
    }
}
