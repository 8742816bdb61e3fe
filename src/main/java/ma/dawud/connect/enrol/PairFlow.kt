package ma.dawud.connect.enrol

import java.util.concurrent.CancellationException
import ma.dawud.connect.wire.DeviceKey
import ma.dawud.connect.wire.InMemoryKeyStorage
import ma.dawud.connect.wire.KeyStorage

/**
 * The pairing flow as pure, unit-testable logic. The two-store write
 * (key storage, then device records) commits or rolls back as one
 * operation.
 */
object PairFlow {
    /**
     * One fresh candidate per pairing attempt. The key is generated
     * into a throwaway in-memory storage and its seed is handed to the
     * caller.
     */
    fun candidate(): Candidate {
        // A throwaway storage, so the stored key stays untouched until enrolment succeeds.
        val storage = InMemoryKeyStorage(null)
        val key = DeviceKey(storage).ensure()
        return Candidate(key, checkNotNull(storage.read()))
    }

    class Candidate(val key: DeviceKey, internal val seed: ByteArray)

    suspend fun attempt(
        candidate: Candidate,
        enrol: suspend (DeviceKey) -> EnrolResult,
        keyStorage: KeyStorage,
        records: DeviceRecords,
    ): EnrolResult {
        val result = try {
            enrol(candidate.key)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a failed enrolment.
            throw e
        } catch (e: Exception) {
            EnrolResult.Failed(e.message ?: e.javaClass.simpleName)
        }
        /**
         * Only an Ok result reaches either store. Any other result leaves both stores as they
         * were.
         */
        if (result !is EnrolResult.Ok) return result
        // Kept so a failed record save can restore the previous key.
        val previous = try {
            keyStorage.read()
        } catch (e: Exception) {
            // An unreadable previous key counts as none, so a rollback deletes the key instead of
            // restoring one.
            null
        }
        /**
         * The key is written before the records, so a saved record never refers to a key that was
         * not stored.
         */
        try {
            keyStorage.write(candidate.seed)
        } catch (e: Exception) {
            // Enrolled, but this key is not stored.
            return EnrolResult.Failed("key not saved: ${e.javaClass.simpleName}")
        }
        return try {
            records.save(result)
            result
        } catch (e: Exception) {
            try {
                // Rollback errors are swallowed, so the record failure is the one reported.
                if (previous != null) keyStorage.write(previous) else keyStorage.delete()
            } catch (e: Exception) {
            }
            EnrolResult.Failed("device record not saved: ${e.javaClass.simpleName}")
        }
    }
}
