package ma.dawud.connect.portal

/**
 * Stores the auth token.
 */
interface TokenStorage {
    /**
     * Null when no token is held.
     */
    fun read(): String?
    fun write(token: String)
    fun clear()
}
