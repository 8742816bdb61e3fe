/*
 * Turns a JSON message from the page into a checked request, or null as soon as any field breaks a
 * rule. parse checks the id, method, path (via pathOk), body kind and body size in that order. It
 * then copies only allowlisted headers, lowercased. Multipart parts count together against the one
 * size cap. isLogout reads a separate logout flag from a message.
 */
package ma.dawud.connect.portal

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses and validates a request arriving from the page.
 */
data class BridgeRequest(
    val id: Long,
    val method: String,
    val path: String,
    val bodyKind: String,          // none | text | multipart
    val textBody: String?,
    val parts: List<MultipartPart>,
    val headers: Map<String, String>,
) {
    /** True for calls under the auth API. */
    val isAuthCall: Boolean get() = path.startsWith("/api/portal/auth/")

    companion object {
        val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE")
        val BODY_KINDS = setOf("none", "text", "multipart")
        // Header names are lowercased before lookup, so entries in this set must stay lowercase.
        val HEADER_ALLOW = setOf("content-type", "accept", "x-requested-with", "x-dawud-portal")

        const val PREFIX = "/api/portal/"
        // The cap counts characters, not bytes: the text body's length, or for multipart the
        // summed lengths of base64 data and values.
        const val MAX_BODY = 4 * 1024 * 1024 // 4 MB
        const val MAX_PATH = 2048

        // The dot, slash and admin checks run on the percent-decoded path, and the admin prefix
        // ignores case, so "/api/portal/x/../admin" fails on "..", not on the admin prefix.
        fun pathOk(p: String): Boolean {
            if (!p.startsWith(PREFIX)) return false
            // The length limit applies to the raw path, before decoding.
            if (p.length > MAX_PATH) return false
            val d = Uri.decode(p)
            // Decoding first means encoded forms such as %2e%2e or %2f%2f are caught as well.
            if (d.contains("..") || d.contains("//") || d.contains('\\')) return false
            // no whitespace, control characters or fragments
            if (p.any { it.isWhitespace() || it.code < 0x20 || it == '#' }) return false
            // the admin API is never reachable from the page
            if (d.startsWith("${PREFIX}admin", ignoreCase = true)) return false
            return true
        }

        fun parse(json: String): BridgeRequest? {
            val o = try {
                JSONObject(json)
            } catch (_: Exception) {
                return null
            }

            // A missing or non-numeric id falls back to -1 and is rejected; zero is accepted.
            val id = o.optLong("id", -1)
            if (id < 0) return null

            // The method is uppercased first, so "get" is accepted as GET.
            val method = o.optString("method", "").uppercase()
            if (method !in METHODS) return null

            val path = o.optString("path", "")
            if (!pathOk(path)) return null

            val bodyKind = o.optString("bodyKind", "none")
            if (bodyKind !in BODY_KINDS) return null
            if (bodyKind != "none" && method == "GET") return null // GET carries no body

            val textBody: String?
            val parts = mutableListOf<MultipartPart>()
            when (bodyKind) {
                "text" -> {
                    // A JSON null body becomes an empty string, and a non-string body becomes its
                    // string form through optString.
                    textBody = if (o.isNull("body")) "" else o.optString("body", "")
                    if ((textBody?.length ?: 0) > MAX_BODY) return null
                }
                "multipart" -> {
                    textBody = null
                    // A missing body array gives zero parts, which is accepted.
                    val arr = o.optJSONArray("body") ?: JSONArray()
                    var total = 0L
                    for (i in 0 until arr.length()) {
                        // A single non-object element rejects the whole request.
                        val p = arr.optJSONObject(i) ?: return null
                        val name = p.optString("name", "")
                        if (name.isEmpty() || name.length > 200) return null
                        val data = if (p.isNull("dataB64")) null else p.optString("dataB64", null)
                        val value = if (p.isNull("value")) null else p.optString("value", null)
                        // This is a running total across parts: two parts of 3,000,000 base64
                        // characters each reach 6,000,000, which is over 4,194,304, so parsing
                        // fails on the second part.
                        total += (data?.length ?: 0) + (value?.length ?: 0)
                        if (total > MAX_BODY) return null
                        parts += MultipartPart(
                            name = name,
                            value = value,
                            filename = p.optString("filename", null)?.take(200),
                            type = p.optString("type", null)?.take(100),
                            dataB64 = data,
                        )
                    }
                }
                else -> textBody = null
            }

            // Header allowlist — never forward origin, client-ip, forwarded-* etc.
            val headers = HashMap<String, String>()
            o.optJSONObject("headers")?.let { h ->
                val keys = h.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val lk = k.lowercase()
                    if (lk in HEADER_ALLOW) {
                        val v = h.optString(k, null) ?: continue
                        // An overlong or multi-line value drops only that header, not the request,
                        // so a CR or LF can never reach the forwarded headers.
                        if (v.length > 500 || v.any { it == '\n' || it == '\r' }) continue
                        // When two keys differ only in case, whichever is seen last overwrites the
                        // other.
                        headers[lk] = v
                    }
                }
            }

            return BridgeRequest(id, method, path, bodyKind, textBody, parts, headers)
        }

        /** True if the page asked to log out. */
        fun isLogout(json: String): Boolean = try {
            // Malformed JSON counts as not a logout.
            JSONObject(json).optBoolean("logout", false)
        } catch (_: Exception) { false }
    }
}
