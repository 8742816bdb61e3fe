package ma.dawud.connect.data

import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId

/**
 * Daily data-usage counter, persisted in plain SharedPreferences as three `Long`s:
 * `dataDay` (epoch day in [zone], Africa/Casablanca by default), `dataIn`, `dataOut`.
 * (Data-recording rolls over at 00:00 in [zone], NOT UTC.)
 *
 * On [add] with a new day the in/out reset.
 */
class DataCounter(
    private val store: SharedPreferences,
    private val zone: ZoneId = ZoneId.of("Africa/Casablanca"),
    private val now: () -> Long,
) {
    /** Today's epoch day in [zone]. */
    private fun day(): Long =
        Instant.ofEpochMilli(now()).atZone(zone).toLocalDate().toEpochDay()

    /** Add [inBytes]/[outBytes] to today's counters (resetting first on a new day). */
    @Synchronized
    fun add(inBytes: Long, outBytes: Long) {
        val i = inBytes.coerceAtLeast(0)
        val o = outBytes.coerceAtLeast(0)
        val today = day()
        val sameDay = store.getLong(KEY_DAY, -1L) == today
        if (i == 0L && o == 0L && sameDay) return
        val prevIn = if (sameDay) store.getLong(KEY_IN, 0L) else 0L
        val prevOut = if (sameDay) store.getLong(KEY_OUT, 0L) else 0L
        store.edit()
            .putLong(KEY_DAY, today)
            .putLong(KEY_IN, prevIn + i)
            .putLong(KEY_OUT, prevOut + o)
            .apply()
    }

    /** Today's total bytes (in + out), or 0 if the stored day is not today (already rolled). */
    @Synchronized
    fun today(): Long {
        val storedDay = store.getLong(KEY_DAY, -1L)
        if (storedDay != day()) return 0L
        return store.getLong(KEY_IN, 0L) + store.getLong(KEY_OUT, 0L)
    }

    /** True when today's usage is over the safety warning threshold. */
    fun overWarn(): Boolean = today() > warnAboveBytes

    /** 200 MiB safety warning threshold. */
    val warnAboveBytes: Long = 200L * 1024 * 1024

    private companion object {
        @Deprecated("In-app introspection only; Hub privileged-env is the source of truth.")
        const val KEY_DAY = "dataDay"
        @Deprecated("In-app introspection only; Hub privileged-env is the source of truth.")
        const val KEY_IN = "dataIn"
        @Deprecated("In-app introspection only; Hub privileged-env is the source of truth.")
        const val KEY_OUT = "dataOut"
    }
}
