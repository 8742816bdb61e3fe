package ma.dawud.connect.wire

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * Keystore-backed [KeyStorage] using Jetpack Security's [EncryptedFile] (AES256-GCM,
 * AndroidKeyStore master key). Holds the raw 32-byte seed in a single fixed-name
 * encrypted file. Needs Android.
 */
class EncryptedFileKeyStorage(ctx: Context, name: String = "device_key.bin") : KeyStorage {
    private val appCtx = ctx.applicationContext
    private val file = File(appCtx.filesDir, name)
    private val master = MasterKey.Builder(appCtx)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private fun enc(): EncryptedFile =
        EncryptedFile.Builder(appCtx, file, master, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
            .build()

    /**
     * A missing file means no key yet; an existing file that cannot be decrypted throws.
     */
    override fun read(): ByteArray? = if (!file.exists()) null else enc().openFileInput().use { it.readBytes() }
    /**
     * EncryptedFile refuses to open output over an existing file, so writes go through a staging
     * file.
     */
    override fun write(data: ByteArray) {
        // Encrypt into the staging file handed out by writeAtomically, which then
        // puts it in place of the key file.
        writeAtomically(file) { stage ->
            EncryptedFile.Builder(appCtx, stage, master, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                .build().openFileOutput().use { it.write(data) }
        }
    }
    /**
     * The delete result is ignored, so deleting a missing file is a no-op.
     */
    override fun delete() { file.delete() }
}
