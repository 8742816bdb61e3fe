package ma.dawud.connect.portal

import android.content.Context
import android.content.SharedPreferences

/**
 * Cleartext [TokenStorage]. [write] throws if the commit fails, so a token that did
 * not land is never reported as stored.
 */
class PlainTokenStorage(ctx: Context) : TokenStorage {
    /**
     * Its file name differs from EncryptedTokenStorage.FILE, so the two stores never share a file.
     */
    private val prefs: SharedPreferences = ctx.applicationContext.getSharedPreferences("ma.dawud.connect.auth.plain", Context.MODE_PRIVATE)
    override fun read(): String? = prefs.getString("portalToken", null)
    override fun write(token: String) {
        // commit is synchronous and returns false on failure; throwing makes a lost write visible.
        if (!prefs.edit().putString("portalToken", token).commit()) error("not saved")
    }
    override fun clear() { prefs.edit().remove("portalToken").commit() }
}
