package ma.dawud.connect.wire

import java.util.Arrays

/**
 * In-memory [KeyStorage] with no Android dependency.
 * The bytes live on the VM heap only — no at-rest protection.
 */
class InMemoryKeyStorage(seed: ByteArray?) : KeyStorage {
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    @Volatile
    private var bytes: ByteArray? = seed?.let { Arrays.copyOf(it, it.size) }

    /**
     * Hands out a copy, so zeroing the result leaves the stored bytes intact.
     */
    override fun read(): ByteArray? = bytes?.let { Arrays.copyOf(it, it.size) }

    override fun write(data: ByteArray) {
        bytes = Arrays.copyOf(data, data.size)
    }

    override fun delete() {
        bytes = null
    }
}
