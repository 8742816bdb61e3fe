package ma.dawud.connect.data

/**
 * Converts CUMULATIVE per-connection byte counters into per-window deltas for
 * [DataCounter].
 *
 * This is the pure past-baseline → delta step (no Android, no time), so it is
 * unit-testable.
 *
 * A cumulative reading LOWER than the last one is treated as a fresh count-from-zero
 * (the connection counter was reset): the whole cumulative value is the delta. A
 * reading equal to the last yields 0 in that dimension.
 */
class BytesDelta {
    private var lastIn = 0L
    private var lastOut = 0L

    /** Next `(dIn, dOut)` for this cumulative reading; advances the baseline. */
    fun next(cumIn: Long, cumOut: Long): Pair<Long, Long> {
        // A backwards step means the counter reset: count from zero, so the
        // whole cumulative value since the reset is the delta.
        val dIn = if (cumIn >= lastIn) cumIn - lastIn else cumIn.coerceAtLeast(0)
        val dOut = if (cumOut >= lastOut) cumOut - lastOut else cumOut.coerceAtLeast(0)
        lastIn = cumIn
        lastOut = cumOut
        return dIn to dOut
    }
}
