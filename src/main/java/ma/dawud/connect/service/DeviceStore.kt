package ma.dawud.connect.service

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException

import javax.crypto.AEADBadTagException

import ma.dawud.connect.enrol.DeviceRecords
import ma.dawud.connect.enrol.EnrolResult
import ma.dawud.connect.wire.EncryptedFileKeyStorage
import ma.dawud.connect.wire.KeyStorage
import ma.dawud.connect.wire.OnceCell

/** The Connect device's enrolment result, persisted (encrypted) so it survives restarts. */
object DeviceStore {
    const val FILE = "ma.dawud.connect.device"

    // Prefs file holding androidx security-crypto's encrypted-file keyset; heal() deletes it by name.
    private const val ENCRYPTED_FILE_KEYSET_PREFS = "__androidx_security_crypto_encrypted_file_pref__"
    private const val KEY_FILE = "device_key.bin"

    private val cell = OnceCell<SharedPreferences>()

    // Substrings of an exception message that mark the stored data as undecryptable. Matched
    // case-insensitively along the cause chain.
    private val DECRYPT_TEXT = listOf(
        "decryption failed", "cannot decrypt", "could not decrypt",
        "invalid ciphertext", "ciphertext too short",
        "no matching key found for the ciphertext", "invalid keyset", "corrupted key material",
    )

    fun prefs(ctx: Context): SharedPreferences = cell.get {
        EncryptedSharedPreferences.create(
            ctx.applicationContext,
            FILE,
            MasterKey.Builder(ctx.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun records(ctx: Context): DeviceRecords = object : DeviceRecords {
        override fun save(r: EnrolResult.Ok) {
            val ok = prefs(ctx).edit()
                .putString("deviceId", r.deviceId)
                .putString("hubId", r.hubId)
                .putString("label", r.label)
                .commit()
            if (!ok) error("device prefs not saved")
        }
    }

    fun deviceId(ctx: Context): String? = try {
        prefs(ctx).getString("deviceId", null)
    } catch (e: Exception) {
        if (isUnreadable(e)) {
            heal(ctx)
            null
        } else throw e
    }

    fun isPaired(ctx: Context): Boolean = try {
        pairedOrHeal({ prefs(ctx).getString("deviceId", null) }, EncryptedFileKeyStorage(ctx)) { heal(ctx) }
    } catch (_: Exception) {
        false
    }

    // Synchronous commit; throws if the write fails.
    fun clear(ctx: Context) {
        if (!prefs(ctx).edit().remove("deviceId").remove("hubId").remove("label").commit()) error("device prefs not cleared")
    }

    /**
     * Paired only if a deviceId is readable and the identity key, when given, can still be read.
     * Unreadable storage heals; any failure reads false.
     */
    fun pairedOrHeal(deviceId: () -> String?, key: KeyStorage?, heal: () -> Unit): Boolean = try {
        if (deviceId() != null) {
            key?.read()
            true
        } else false
    } catch (e: Exception) {
        if (isUnreadable(e)) heal()
        false
    }

    // Walks the cause chain (at most 16 distinct links). A decrypt-type exception anywhere means
    // unreadable; otherwise a KeyStoreException anywhere means not; otherwise a security or I/O
    // exception whose message carries decrypt wording means unreadable.
    fun isUnreadable(e: Throwable): Boolean {
        val chain = ArrayList<Throwable>()
        var cur: Throwable? = e
        while (cur != null) {
            if (chain.any { it === cur } || chain.size >= 16) break
            chain.add(cur)
            cur = cur.cause
        }
        return chain.any(::isDecryptType) ||
            (
                chain.none { it is KeyStoreException || it.javaClass.simpleName == "KeyStoreException" } &&
                    chain.any { (it is GeneralSecurityException || it is IOException) && hasDecryptText(it.message) }
                )
    }

    private fun isDecryptType(t: Throwable): Boolean =
        t is AEADBadTagException ||
            t is KeyPermanentlyInvalidatedException ||
            t is UnrecoverableKeyException ||
            t.javaClass.simpleName == "InvalidProtocolBufferException"

    private fun hasDecryptText(msg: String?): Boolean =
        msg?.lowercase()?.let { m -> DECRYPT_TEXT.any { it in m } } == true

    /**
     * Wipe the unreadable device data: the prefs, the keyset prefs, the key file and its temporary
     * copy, and the KeyStore master key. The phone must pair again afterwards.
     */
    fun heal(ctx: Context) {
        Log.w("DawudConnect", "[CONNECT STORE]: encrypted device data unreadable, wiping it (the phone must pair again)")
        cell.reset()
        val app = ctx.applicationContext
        listOf(FILE, ENCRYPTED_FILE_KEYSET_PREFS).forEach { name ->
            try {
                app.deleteSharedPreferences(name)
            } catch (_: Exception) {
            }
        }
        // The key file, its temporary copy, and the master key.
        try {
            File(app.filesDir, KEY_FILE).delete()
        } catch (_: Exception) {
        }
        try {
            File(File(app.filesDir, "key_tmp"), KEY_FILE).delete()
        } catch (_: Exception) {
        }
        try {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                deleteEntry("_androidx_security_master_key_")
            }
        } catch (_: Exception) {
        }
    }
}
