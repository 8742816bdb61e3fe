package ma.dawud.connect.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The app-wide [SharedPreferences] file (`ma.dawud.connect.data`) and its keys, with
 * shared accessors so the file name and key literals live in one place.
 */
object AppPrefs {
    /** SharedPreferences file name for all app state. */
    const val FILE = "ma.dawud.connect.data"

    /** Key: the user accepted the data notice (first-run consent). */
    const val CONSENT = "consentAccepted"

    /** Key: the user has revoked on this device (Disconnect). */
    const val REVOKED = "revoked"

    /** Key: comma-separated learned gateway hosts. */
    const val GATEWAY_HOSTS = "gatewayHosts"

    /** Key: the POST_NOTIFICATIONS permission has been requested once. */
    const val NOTIF_ASKED = "notifAsked"

    /** A [DataCounter] bound to the app prefs and Casablanca day-rollover. */
    fun counter(ctx: Context): DataCounter =
        DataCounter(prefs(ctx), now = { System.currentTimeMillis() })

    /** The learned gateway hosts, parsed from the persisted CSV. */
    fun learnedHosts(ctx: Context): List<String> {
        val raw = prefs(ctx).getString(GATEWAY_HOSTS, null).orEmpty()
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Persists the learned gateway hosts as CSV. */
    fun saveLearnedHosts(ctx: Context, hosts: List<String>) {
        prefs(ctx).edit().putString(GATEWAY_HOSTS, hosts.joinToString(",")).apply()
    }

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
