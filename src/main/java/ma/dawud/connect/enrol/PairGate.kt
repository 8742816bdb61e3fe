package ma.dawud.connect.enrol

/**
 * Double-fire guard: only one pairing attempt may be in flight, none
 * begins once pairing is done, and a failed attempt frees the gate so
 * the user can retry.
 */
class PairGate(done: Boolean = false) {
    var done = done
        private set
    private var inFlight = false

    @Synchronized
    fun tryBegin(): Boolean {
        // The check and the set happen under one lock, so two concurrent callers cannot both
        // begin.
        if (inFlight || done) return false
        inFlight = true
        return true
    }

    @Synchronized
    fun end(success: Boolean) {
        // Cleared on either outcome. Every successful tryBegin needs a matching end, or the gate
        // stays shut.
        inFlight = false
        if (success) done = true
    }

    companion object {
        /** Auto start only on a fresh launch with a code and no
         *  completed pairing. */
        fun shouldAutoStart(freshLaunch: Boolean, code: String?, done: Boolean): Boolean =
            freshLaunch && code != null && !done
    }
}
