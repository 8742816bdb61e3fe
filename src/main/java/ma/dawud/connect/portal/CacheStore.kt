package ma.dawud.connect.portal

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Offline cache of portal GET responses, one JSON file per path. Keyed by a hash
 * of the path so arbitrary query strings stay filesystem-safe.
 * LRU-by-mtime capped at [maxEntries].
 *
 * Only successful 2xx responses under `/api/portal/` that aren't sensitive are persisted
 * at all — see [put]. Entries record their fetch time.
 */
class CacheStore(
    private val dir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxEntries: Int = 400,
    /** Per-body cap; larger responses are never cached. */
    private val maxBodyChars: Int = 2 * 1024 * 1024,
) {
    /** Caches the response at [path] if [status] is a 2xx, [body] is non-null, [body] fits
     *  under the size cap, and [path] is [cacheable]. */
    @Synchronized
    fun put(path: String, status: Int, body: String?, contentType: String?) {
        // Non-2xx statuses, null bodies and bodies over maxBodyChars are dropped before any disk
        // work.
        if (status !in 200..299 || body == null || body.length > maxBodyChars) return
        if (!cacheable(path)) return
        try {
            // If the cache directory can't be created, the put is skipped without error.
            if (!dir.isDirectory && !dir.mkdirs()) return
            val now = clock()
            val json = JSONObject()
                .put("path", path)
                .put("status", status)
                .put("body", body)
                .put("contentType", contentType ?: JSONObject.NULL)
                .put("fetchedAt", now)
            val target = fileFor(path)
            // The body goes to a sibling .tmp file first, so get, which reads only the .json name,
            // never sees a half-written entry.
            val tmp = File(dir, target.name + ".tmp")
            tmp.writeText(json.toString(), Charsets.UTF_8)
            // The rename can fail when the target exists. The old entry is deleted and the rename
            // tried once more; if that also fails, the temp file is removed and nothing is cached.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) { tmp.delete(); return }
            }
            // The mtime is set from the injected clock, so eviction order follows that clock
            // rather than the filesystem's time.
            target.setLastModified(now)
            evict()
        } catch (_: Exception) {
            // Best-effort: the cache is advisory.
        }
    }

    /** The cached entry for [path], or `null` on any miss/corruption. */
    @Synchronized
    fun get(path: String): CacheEntry? {
        val file = fileFor(path)
        if (!file.isFile) return null
        return try {
            val j = JSONObject(file.readText(Charsets.UTF_8))
            // A file whose stored path differs from the requested one is treated as a miss.
            if (j.optString("path") != path) null
            else CacheEntry(
                path = path,
                status = j.getInt("status"),
                body = j.getString("body"),
                contentType = if (j.isNull("contentType")) null else j.optString("contentType"),
                fetchedAt = j.getLong("fetchedAt"),
            )
        } catch (_: Exception) { null }
    }

    /** Removes every cached entry. */
    @Synchronized
    fun wipe() {
        // This deletes every file in dir, including leftover .tmp files.
        dir.listFiles()?.forEach { it.delete() }
    }

    private fun fileFor(path: String): File = File(dir, sha256(path) + ".json")

    /** Keeps only the [maxEntries] most-recently-written files. */
    private fun evict() {
        // Only .json files are counted and evicted; .tmp files are not.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        if (files.size <= maxEntries) return
        // Oldest mtime goes first, and the name breaks ties so the order is deterministic. With
        // 402 files and maxEntries 400, the 2 oldest are deleted.
        files.sortedWith(compareBy({ it.lastModified() }, { it.name }))
            .take(files.size - maxEntries)
            .forEach { it.delete() }
    }

    companion object {
        /** Path prefixes that must never be persisted. */
        val NEVER: List<String> = listOf(
            "/api/portal/auth/",
            "/api/portal/whatsapp/pairing-code",
            "/api/portal/whatsapp/session",
            "/api/portal/billing/",
            "/api/portal/proxy-status",
            "/api/portal/upload-image",
            "/api/portal/connect/",
        )

        /** Only portal GETs under /api/portal/, minus NEVER, are cacheable. */
        fun cacheable(path: String): Boolean {
            // The query is stripped only for matching, so "/api/portal/billing/x?y=1" is still
            // excluded. The full path, query included, is still the hash key.
            val p = path.substringBefore('?')
            if (!p.startsWith(BridgeRequest.PREFIX)) return false
            return NEVER.none { p.startsWith(it) }
        }

        /**
         * 64 lowercase hex characters.
         */
        private fun sha256(s: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** Builds a store under the no-backup files dir. */
        fun forApp(ctx: Context): CacheStore =
            CacheStore(File(ctx.applicationContext.noBackupFilesDir, "portal_cache"))
    }
}
