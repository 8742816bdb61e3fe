/*
 * Parses the server's welcome JSON into a Welcome value. Blank strings become null, and missing
 * numbers take defaults (heartbeat 20 s, allowlist version 0). Line entries are reduced to display
 * names, and gateway hosts are filtered through GatewayHosts.accept.
 */
package ma.dawud.connect.tunnel

import org.json.JSONObject

data class Welcome(
    val sessionId: String?,
    val heartbeatSec: Int,
    val minAppVersion: String?,
    val latestVersion: String?,
    val allowlistVersion: Int,
    val exitMode: String?,
    val lines: List<String>,
    val portalUrl: String?,
    val gatewayHosts: List<String>? = null,
) {
    companion object {
        /**
         * An object gives its label, then its non-null slot as text, then an empty string, so
         * {"slot":3} gives "3" and a JSON null gives "".
         */
        private fun lineName(v: Any?): String = when (v) {
            is JSONObject -> v.optString("label").ifEmpty { v.opt("slot")?.takeIf { it != JSONObject.NULL }?.toString() ?: "" }
            null, JSONObject.NULL -> ""
            else -> v.toString()
        }

        fun from(o: JSONObject): Welcome {
            val linesJson = o.optJSONArray("lines")
            val lines = if (linesJson == null) emptyList()
                        else (0 until linesJson.length()).map { lineName(linesJson.opt(it)) }
            return Welcome(
                sessionId = o.optString("sessionId").ifEmpty { null },
                heartbeatSec = o.optInt("heartbeatSec", 20),
                minAppVersion = o.optString("minAppVersion").ifEmpty { null },
                latestVersion = o.optString("latestVersion").ifEmpty { null },
                allowlistVersion = o.optInt("allowlistVersion", 0),
                exitMode = o.optString("exitMode").ifEmpty { null },
                lines = lines,
                portalUrl = o.optString("portalUrl").ifEmpty { null },
                gatewayHosts = o.optJSONArray("gatewayHosts")?.let { a ->
                    GatewayHosts.accept((0 until a.length()).map { a.optString(it) })
                },
            )
        }
    }
}
