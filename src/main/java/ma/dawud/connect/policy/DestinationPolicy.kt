package ma.dawud.connect.policy

import java.net.InetAddress

/**
 * Destination check against the allow-list, done before DNS, with
 * fail-closed parsing and a fixed deny of private/metadata ranges.
 * [pickAddress] screens every resolved address and prefers public
 * IPv4. There is no admit-anything branch.
 */
class DestinationPolicy(list: AllowList) {
    private val suffixes = list.suffixes.map {
        // "*.example.com", ".example.com" and "example.com." all become "example.com".
        it.lowercase().removePrefix("*").removePrefix(".").removeSuffix(".")
    }
    private val hosts = list.hosts.map { it.lowercase() }.toSet()
    private val ports = list.ports.toSet()

    /** Allow-list check only. No address, no result. */
    fun nameAllowed(host: String, port: Int): Boolean {
        val h = host.trim().lowercase().removeSuffix(".").removePrefix("[").removeSuffix("]")
        if (h.isEmpty() || port !in ports) return false
        if (h in hosts) return true
        if (h.isIpLiteral()) return false // literal IP is never allow-listed by NAME
        // The leading dot keeps "badexample.com" from matching "example.com".
        return suffixes.any { h == it || h.endsWith(".$it") }
    }

    /**
     * A resolved address is rejected when private, loopback,
     * link-local, or in the metadata range — unparseable input
     * counts as private.
     */
    fun isPrivateAddress(ip: String): Boolean {
        val raw = ip.trim().removePrefix("[").removeSuffix("]")
        // Names are refused before getByName, so getByName only parses literals and never does a
        // DNS lookup.
        if (!raw.isIpLiteral()) return true
        val addr = try {
            InetAddress.getByName(raw)
        } catch (e: Exception) {
            return true
        }
        val b = addr.address
        return if (b.size == 4) blocked4.any { it.contains(b) } else blocked6.any { it.contains(b) }
    }

    /**
     * The address (if any) the connection may go out on: private
     * candidates are dropped, then public IPv4 is preferred, any
     * public address second.
     */
    fun pickAddress(host: String, port: Int, resolved: List<String>): String? {
        if (!nameAllowed(host, port)) return null
        val public = resolved.filter { !isPrivateAddress(it) }
        return public.firstOrNull { ':' !in it } ?: public.firstOrNull()
    }

    private fun String.isIpLiteral(): Boolean =
        contains(':') || IPV4.matches(this)

    private class Cidr(addr: String, private val bits: Int) {
        private val base = InetAddress.getByName(addr).address
        fun contains(b: ByteArray): Boolean {
            if (b.size != base.size) return false
            for (i in 0 until bits) {
                val mask = 0x80 shr (i % 8)
                if (b[i / 8].toInt() and mask != base[i / 8].toInt() and mask) return false
            }
            return true
        }
    }

    private companion object {
        private val IPV4 = Regex("""\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}""")

        private val blocked4 = listOf(
            "0.0.0.0" to 8,        // this-network
            "10.0.0.0" to 8,       // RFC1918
            "100.64.0.0" to 10,    // CGNAT
            "127.0.0.0" to 8,      // loopback
            "169.254.0.0" to 16,   // link-local + cloud metadata
            "172.16.0.0" to 12,    // RFC1918
            "192.0.0.0" to 24,     // IETF
            "192.168.0.0" to 16,   // RFC1918
            "198.18.0.0" to 15,    // benchmarking
            "224.0.0.0" to 3,      // multicast + class E
        ).map { Cidr(it.first, it.second) }

        private val blocked6 = listOf(
            "::" to 128,           // unspecified
            "::1" to 128,          // loopback
            "fc00::" to 7,         // unique-local fc00::/7
            "fe80::" to 10,        // link-local
            "ff00::" to 8,         // multicast
        ).map { Cidr(it.first, it.second) }
    }
}
