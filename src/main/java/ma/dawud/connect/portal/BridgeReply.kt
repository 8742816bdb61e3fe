/*
 * Turns a reply to a page request, or a named event, into a JSON string for the page. Null
 * optional fields are written as JSON null rather than left out.
 */
package ma.dawud.connect.portal

import org.json.JSONObject

/**
 * A response (or event) sent back into the page.
 */
data class BridgeReply(
    val id: Long,
    val status: Int,
    val body: String?,
    val headers: Map<String, String> = emptyMap(),
    val fromCache: Boolean = false,
    val cachedAt: String? = null,
    val queued: Boolean = false,
    val loggedIn: Boolean = false,
    val authRequired: Boolean = false,
) {
    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("status", status)
        // A plain Kotlin null here would make org.json drop the key, so JSONObject.NULL keeps
        // "body" present with a null value.
        put("body", body ?: JSONObject.NULL)
        put("headers", JSONObject(headers))
        put("fromCache", fromCache)
        put("cachedAt", cachedAt ?: JSONObject.NULL)
        put("queued", queued)
    }.toString()

    companion object {
        // An event message carries only its name, with no id or status.
        fun event(name: String): String = JSONObject().put("event", name).toString()
    }
}
