package ma.dawud.connect.service

import kotlinx.coroutines.flow.MutableStateFlow
import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.tunnel.Welcome

/**
 * Process-global recipient of the tunnel's callbacks so the Activity can render live state. The
 * last writer owns the state, and only the owner may reset it. Up/down markers are timed against an
 * injectable clock (System.nanoTime in milliseconds by default). Not leak-prone: it holds no Context.
 */
class UiBridge(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    val state = MutableStateFlow(ConnState.IDLE)
    val lines = MutableStateFlow<List<String>>(emptyList())
    val welcome = MutableStateFlow<Welcome?>(null)
    val vpn = MutableStateFlow(false)
    // Starts non-null, so a fresh bridge counts as down from the moment it is constructed.
    val downSince = MutableStateFlow<Long?>(clock())   // null while UP
    val upSince = MutableStateFlow<Long?>(null)        // marked when the state enters UP
    // Whether a drop notification has already been shown; set and cleared by callers.
    @Volatile var dropNotified = false

    // Compared by identity in resetIfOwner, so a writer must pass the same object instance to
    // reset.
    private var owner: Any? = null    // the last writer; only it may reset the state

    /**
     * Ownership cell: makes [writer] the current owner and runs [block] under the same lock, so no
     * concurrent [resetIfOwner] can interleave between the ownership transfer and the write.
     */
    @Synchronized
    fun write(writer: Any, block: () -> Unit) {
        owner = writer
        block()
    }

    // track runs before the assignment because it compares against the previous state.
    fun setState(writer: Any, s: ConnState) = write(writer) { track(s); state.value = s }

    private fun track(s: ConnState) {
        // A repeated UP keeps the original upSince; only a transition into UP restarts it.
        if (s == ConnState.UP) { if (state.value != ConnState.UP || upSince.value == null) upSince.value = clock(); downSince.value = null }
        else if (downSince.value == null) downSince.value = clock()  // anchor only on the fresh UP→DOWN passage
    }                                                               // (a DOWN→DOWN recovery attempt keeps the rolling start)

    /** Idempotent: resets to IDLE state ONLY if [writer] still owns it. */
    @Synchronized
    fun resetIfOwner(writer: Any): Boolean {
        if (owner !== writer) return false
        // Leaving UP through a reset also anchors downSince. A reset that finds downSince already
        // set leaves it unchanged.
        track(ConnState.IDLE)
        state.value = ConnState.IDLE
        lines.value = emptyList()
        welcome.value = null
        vpn.value = false
        // Clearing the owner makes a second reset by the same writer return false without touching
        // state.
        owner = null
        return true
    }
}
