package ma.dawud.connect.portal

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import ma.dawud.connect.wire.OnceCell

/**
 * Stores the portal session token in an EncryptedSharedPreferences file backed by an
 * AndroidKeyStore AES-256-GCM master key.
 *
 * The prefs object is created lazily once. After a failure, [broken] makes later calls
 * fail fast until [reset]; it is never persisted, so a fresh process retries.
 */
class EncryptedTokenStorage(ctx: Context) : TokenStorage {

    private val app: Context = ctx.applicationContext

    /**
     * The latch and cell live in the companion, so every instance in the process shares them.
     */
    private fun prefs(): SharedPreferences {
        if (broken) error("keystore unavailable")
        // Any failure sets the latch and rethrows, so later calls fail fast until reset.
        return try {
            cell.get {
                val masterKey = MasterKey.Builder(app)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    app,
                    FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
        } catch (t: Exception) { broken = true; throw t }
    }

    /**
     * read and clear swallow failures, and read reports them as null. write lets exceptions from
     * prefs() reach the caller.
     */
    override fun read(): String? = try { prefs().getString(KEY, null) } catch (_: Exception) { null }
    override fun write(token: String) { prefs().edit().putString(KEY, token).commit() }
    override fun clear() { try { prefs().edit().remove(KEY).commit() } catch (_: Exception) {} }

    /** Deletes the encrypted prefs file and clears the failure latch. */
    fun reset() {
        // The latch and cell are cleared before the file is deleted, so the next call rebuilds the
        // prefs from scratch.
        broken = false
        cell.reset()
        app.deleteSharedPreferences(FILE)
    }

    companion object {
        const val FILE = "ma.dawud.connect.auth"
        private const val KEY = "portalToken"
        @Volatile private var broken = false
        private val cell = OnceCell<SharedPreferences>()
    }
}
