package ma.dawud.connect.portal

import org.json.JSONObject

/**
 * A declarative portal instruction, e.g. `{ action: "relink" }`; the app decides
 * how to honor it. Unknown actions are ignored, malformed ones yield null.
 */
enum class PortalAction {
    /** Bring the user back to the device-side (native) screen. */
    OPEN_DEVICE_SCREEN,
    /** Parsed but acknowledged without effect. */
    IGNORED;

    companion object {
        /**
         * Null ⇒ malformed JSON or absent `action` field.
         * Non-string `action` values (null, numbers, objects, booleans) are treated as NO
         * action rather than coerced to their `toString()` — a non-string must never
         * accidentally match an allowlisted token.
         */
        fun of(json: String): PortalAction? {
            val obj = try { JSONObject(json) } catch (_: Exception) { return null }
            // Only an absent key gives null. A present key with any value yields a non-null
            // result.
            if (!obj.has("action")) return null
            // as? String yields null for JSONObject.NULL, numbers, booleans and objects, so they
            // fall to IGNORED.
            val name = obj.opt("action") as? String
            // Only the exact, case-sensitive "relink" maps to an effect.
            return when (name) {
                "relink" -> OPEN_DEVICE_SCREEN
                else -> IGNORED
            }
        }
    }
}
