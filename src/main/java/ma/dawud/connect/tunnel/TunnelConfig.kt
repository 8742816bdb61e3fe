/*
 * Holds the tunnel's connection settings and builds its wss URL. Static hosts are merged with
 * learned hosts that pass GatewayHosts.accept, and url picks one of them unless urlOverride is
 * set.
 */
package ma.dawud.connect.tunnel

data class TunnelConfig(
    val hosts: List<String>,
    val path: String,
    val deviceId: String,
    val appVersion: String,
    val osVersion: String,
    val deadAfterMs: Long = 50_000,
    val pingEveryMs: Long = 20_000,
    val probeTimeoutMs: Long = 10_000,
    val connectTimeoutMs: Long = 15_000,
    val openTimeoutMs: Long = 15_000,
    val telemetryEveryMs: Long = 300_000,
    val maxSkewMs: Long = 120_000,
    val urlOverride: String? = null,
    val learnedHosts: () -> List<String> = { emptyList() },
) {
    // With the defaults this is min(20000, 50000 / 4 = 12500) = 12500 ms, and it is never below 20
    // ms.
    val tickMs: Long get() = minOf(pingEveryMs, deadAfterMs / 4).coerceAtLeast(20)

    // If learnedHosts or accept throws, only the learned part is dropped; distinct keeps the first
    // copy, so static hosts stay first.
    fun allHosts(): List<String> = (hosts + try { GatewayHosts.accept(learnedHosts()) } catch (e: Exception) { emptyList() }).distinct()

    fun url(hostIndex: Int): String {
        if (urlOverride != null) return urlOverride
        // At least one host is needed here, because floorMod by zero throws ArithmeticException.
        val all = allHosts()
        // The index wraps around the combined host list.
        val host = all[Math.floorMod(hostIndex, all.size)]
        return "wss://$host$path"
    }
}
