package ma.dawud.connect.portal

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * One cached response.
 */
data class CacheEntry(
    val path: String,
    val status: Int,
    val body: String,
    val contentType: String?,
    val fetchedAt: Long, // epoch millis
) {
    /** Fetch time as a UTC ISO-8601 timestamp without milliseconds. */
    fun cachedAtIso(): String = ISO.format(Instant.ofEpochMilli(fetchedAt))

    private companion object {
        // The literal 'Z' is correct only because the zone is fixed to UTC. Epoch millis 0 gives
        // "1970-01-01T00:00:00Z".
        val ISO: DateTimeFormatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC)
    }
}
