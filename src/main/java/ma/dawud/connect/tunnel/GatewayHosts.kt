package ma.dawud.connect.tunnel

object GatewayHosts {
    // Hostname grammar; only the gateway domain and its subdomains are accepted.
    private val NAME = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*$")

    /**
     * Names are trimmed and lowercased before matching; duplicates keep their first position.
     */
    fun accept(raw: List<String>): List<String> =
        raw.asSequence()
            .map { it.trim().lowercase() }
            .filter { NAME.matches(it) && (it == "tunnel.example" || it.endsWith(".tunnel.example")) }
            .distinct()
            .toList()
}
