package ma.dawud.connect.wire

/**
 * A resettable initialize-once cell with blocking initialization.
 *
 * Failure is never cached: the value is only stored after [create] returns, and [reset]
 * drops the value so the next call recomputes.
 */
class OnceCell<T> {
    @Volatile
    private var value: T? = null

    fun get(create: () -> T): T {
        var cached = value
        if (cached == null) {
            synchronized(this) {
                // Re-read: another thread may have created the value while this one waited.
                cached = value
                if (cached == null) {
                    // A null result is not stored, so create runs again on the next call.
                    cached = create()
                    value = cached
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return cached as T
    }

    fun reset() = synchronized(this) { value = null }
}
