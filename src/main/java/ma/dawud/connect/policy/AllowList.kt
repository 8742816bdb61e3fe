/*
 * Builds the allow-list from JSON text, directly or from the bundled asset file, turning each
 * missing suffix, host or port array into an empty list.
 */
package ma.dawud.connect.policy

import android.content.Context
import org.json.JSONObject

/** The allowed destinations: exact hosts + domain suffixes + ports. */
data class AllowList(
    val version: Int,
    val suffixes: List<String>,
    val hosts: List<String>,
    val ports: List<Int>,
) {
    companion object {
        /**
         * Throws when the text is not a JSON object, lacks an integer version, or has a port that
         * is not an integer.
         */
        fun fromJson(text: String): AllowList {
            val obj = JSONObject(text)
            return AllowList(
                version = obj.getInt("version"),
                suffixes = obj.strings("suffixes"),
                hosts = obj.strings("hosts"),
                ports = obj.optJSONArray("ports")?.let { arr ->
                    (0 until arr.length()).map { arr.getInt(it) }
                } ?: emptyList(),
            )
        }

        /**
         * An absent key gives an empty list, so {"version":1} allows nothing.
         */
        private fun JSONObject.strings(key: String): List<String> =
            optJSONArray(key)?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList()
    }
}

/** The allow-list bundled in the app's assets. */
fun AllowList.Companion.fromAssets(ctx: Context): AllowList =
    fromJson(ctx.assets.open("allowlist.json").bufferedReader().use { it.readText() })
