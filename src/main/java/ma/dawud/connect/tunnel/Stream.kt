package ma.dawud.connect.tunnel

import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/** State of one tunnelled stream; only [sendCredit] is lock-free. */
class Stream(val id: Long, val host: String, val port: Int) {
    var socket: Socket? = null
    val jobs = ArrayList<Job>()

    var recvCredit = INITIAL_CREDIT
    var consumed = 0L

    private val sendCredit = AtomicLong(INITIAL_CREDIT)
    private val creditSignal: Channel<Unit> = Channel(Channel.CONFLATED)

    /** Chunks queued for writing to the socket; unlimited capacity. */
    val writes = Channel<ByteArray>(Channel.UNLIMITED)
    var connected = false
    /** The gateway sent CLOSE: its side is done, the remote's may not be. */
    var gatewayClosed = false

    fun addSendCredit(n: Long) {
        if (n <= 0) return
        sendCredit.addAndGet(n)
        // The conflated channel holds at most one pending wakeup, so trySend never suspends.
        creditSignal.trySend(Unit)
    }

    /** Suspends until credit is available (never times out). */
    suspend fun awaitSendCredit(): Long {
        while (true) {
            val credit = sendCredit.get()
            // Credit is rechecked after every wakeup because one signal may stand for several
            // adds.
            if (credit > 0) return credit
            creditSignal.receive()
        }
    }

    /**
     * Credit may go negative, and awaitSendCredit then waits until adds lift it above zero.
     */
    fun spend(n: Int) {
        sendCredit.addAndGet(-n.toLong())
    }

    /** Closes the write queue and the socket and cancels all jobs. */
    fun destroy() {
        writes.close()
        // Close errors are swallowed so the jobs below are still cancelled.
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        jobs.forEach { it.cancel() }
    }
}

const val INITIAL_CREDIT = 65536L
const val HIGH_WATER = 1024L * 1024
const val WINDOW_EVERY = 16384L
