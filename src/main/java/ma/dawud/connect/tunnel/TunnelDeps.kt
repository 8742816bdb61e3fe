/*
 * Puts the tunnel's contact with the outside world (clock, randomness, DNS, raw sockets, WebSocket
 * creation and logging) behind one interface. The defaults supply a one-thread control dispatcher,
 * the IO dispatcher, an empty telemetry object and a log that does nothing.
 */
package ma.dawud.connect.tunnel

import java.io.IOException
import java.net.Socket
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import okhttp3.WebSocket
import org.json.JSONObject

interface TunnelDeps {
    fun now(): Long
    fun rand(): Double
    @Throws(UnknownHostException::class)
    fun resolve(host: String): List<String>
    @Throws(IOException::class)
    fun connect(ip: String, port: Int, timeoutMs: Long): Socket
    fun webSocketFactory(): WebSocket.Factory
    @OptIn(ExperimentalCoroutinesApi::class)
    val control: CoroutineDispatcher get() = Dispatchers.Default.limitedParallelism(1)
    val io: CoroutineDispatcher get() = Dispatchers.IO
    val telemetryExtra: () -> JSONObject get() = { JSONObject() }
    fun log(msg: String) {}
}
