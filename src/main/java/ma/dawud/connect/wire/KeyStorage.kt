package ma.dawud.connect.wire

/**
 * Reads, writes and deletes a stored key.
 */
interface KeyStorage {
    fun read(): ByteArray?
    fun write(data: ByteArray)
    fun delete()
}
