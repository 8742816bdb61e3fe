/*
 * Holds the portal token in one field for this instance's lifetime, with nothing written to disk.
 */
package ma.dawud.connect.portal

/** In-memory [TokenStorage]. Not thread-safe. */
class MemoryTokenStorage(private var token: String? = null) : TokenStorage {
    override fun read(): String? = token
    override fun write(token: String) { this.token = token }
    override fun clear() { this.token = null }
}
