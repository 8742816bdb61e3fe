/*
 * Pins the wire rules to exact bytes: the frame layout, decoding across split reads, the payload
 * limit, and the AUTH message that the stored device key signs and verifies.
 */
package ma.dawud.connect.wire

import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WireRulesTest {
    @Test
    fun framesHaveTheirByteLayoutAndSplitAcrossReads() {
        val bytes = encodeFrame(Frame(13, 2, 0x01020304L, byteArrayOf(9, 8)))
        assertArrayEquals(byteArrayOf(13, 2, 1, 2, 3, 4, 0, 0, 0, 2, 9, 8), bytes)
        val two = bytes + encodeFrame(Frame(5, 0, 0xFFFFFFFFL, ByteArray(0)))
        // 15 bytes hold the 12-byte first frame plus 3 header bytes of the second, which come back
        // as the rest to prepend to the next read.
        val (first, rest) = decodeFrames(two.copyOfRange(0, 15))
        assertEquals(listOf(Frame(13, 2, 0x01020304L, byteArrayOf(9, 8))), first)
        val (second, left) = decodeFrames(rest + two.copyOfRange(15, two.size))
        // 0xFFFFFFFF comes back as 4294967295, so the 4-byte stream id decodes as unsigned.
        assertEquals(listOf(Frame(5, 0, 4294967295L, ByteArray(0))), second)
        assertEquals(0, left.size)
    }

    @Test
    fun oversizeFramesFailClosed() {
        assertTrue(runCatching { encodeFrame(Frame(13, 0, 1, ByteArray(MAX_PAYLOAD + 1))) }.isFailure)
        // Stream id 1 and a declared length of 0x4001 = 16385 with no payload following; the test
        // expects the header alone to be rejected.
        val header = byteArrayOf(13, 0, 0, 0, 0, 1, 0, 0, 0x40, 1)
        assertTrue(runCatching { decodeFrames(header) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun authBytesAreSignedWithTheDeviceKey() {
        val nonce = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        val msg = authBytes(nonce, "d1", 258)
        // Nonce bytes, then the id's bytes, then the clock as 8 big-endian bytes: 258 = 0x0102
        // ends in 1, 2.
        assertArrayEquals(byteArrayOf(1, 2, 3, 'd'.code.toByte(), '1'.code.toByte(), 0, 0, 0, 0, 0, 0, 1, 2), msg)
        val storage = InMemoryKeyStorage(null)
        val key = DeviceKey(storage).ensure()
        val verifier = Ed25519Signer().apply {
            init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(key.publicKeyB64), 0))
            update(msg, 0, msg.size)
        }
        assertTrue(verifier.verifySignature(key.sign(msg)))
        // A second DeviceKey on the same storage loads the stored key rather than making a new
        // one.
        assertEquals(key.publicKeyB64, DeviceKey(storage).ensure().publicKeyB64)
        key.wipe()
        assertNull(storage.read())
        assertTrue(runCatching { key.publicKeyB64 }.exceptionOrNull() is IllegalStateException)
    }
}
