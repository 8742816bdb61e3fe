package ma.dawud.connect.portal

/**
 * Wraps a primary TokenStorage that may fail, with an optional fallback and an in-memory copy.
 *
 *   - read:  returns the token if ANY store has it; never throws
 *   - write: keeps the token in memory, then lands it on the primary (retried once after a
 *            successful [reset]) or else on the fallback
 *   - clear: clears every store, ignoring a failure in any of them
 */
class ResilientTokenStorage(
    private val primary: TokenStorage,
    private val fallback: TokenStorage? = null,
    private val reset: () -> Unit,
) : TokenStorage {

    private val memory = MemoryTokenStorage()

    override fun read(): String? {
        // Memory first, so a token that no store accepted is still read for the life of the
        // process.
        memory.read()?.let { return it }
        try { primary.read() } catch (e: Exception) { null }?.let { return it }
        return try { fallback?.read() } catch (e: Exception) { null }
    }

    override fun write(token: String) {
        memory.write(token)
        if (tryWrite(primary, token)) {
            // The primary holds it now; drop any older copy in the fallback
            try { fallback?.clear() } catch (e: Exception) {}
            return
        }
        // Reset runs only after the first primary write fails; if it throws, the retry is skipped.
        if (runCatching { reset() }.isSuccess && tryWrite(primary, token)) {
            try { fallback?.clear() } catch (e: Exception) {}
            return
        }
        if (fallback != null && tryWrite(fallback, token)) return
        // Nothing persisted: memory holds it for the process
    }

    override fun clear() {
        memory.clear()
        // Each store is cleared on its own, so a failure in one still clears the others.
        try { primary.clear() } catch (e: Exception) {}
        try { fallback?.clear() } catch (e: Exception) {}
    }

    private fun tryWrite(s: TokenStorage, token: String): Boolean = try {
        s.write(token)
        true
    } catch (e: Exception) {
        false
    }
}
