package ma.dawud.connect.wire

import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The CHALLENGE auth message bytes: nonce_raw ‖ deviceId ‖ clockMs(8 BE).
 * clockMs is the client's epoch ms at signing.
 */
fun authBytes(nonceB64: String, deviceId: String, clockMs: Long): ByteArray {
    // Highest byte first, e.g. clockMs 258 → 00 00 00 00 00 00 01 02.
    val ms = ByteArray(8) { i -> (clockMs shr (56 - i * 8)).toByte() } // big-endian
    // Fields are joined with no separators or lengths, so signer and verifier must build identical
    // bytes.
    return Base64.getDecoder().decode(nonceB64) +
        deviceId.toByteArray(Charsets.UTF_8) +
        ms
}

/** Ed25519 detached signature (64 bytes, raw r‖s). */
fun sign(seed: ByteArray, msg: ByteArray): ByteArray {
    val s = Ed25519Signer()
    // Reads 32 seed bytes starting at offset 0.
    s.init(true, Ed25519PrivateKeyParameters(seed, 0)) // true → sign
    s.update(msg, 0, msg.size)
    return s.generateSignature()
}

/** Standard base64 of the RAW 32-byte public key. */
fun rawPublicKeyB64(seed: ByteArray): String =
    Base64.getEncoder().encodeToString(
        Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded, // RAW 32
    )
