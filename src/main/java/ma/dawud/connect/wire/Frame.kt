package ma.dawud.connect.wire

import org.json.JSONObject

/**
 * 1 type + 1 flags + 4 streamId + 4 payloadLen = 10.
 */
const val HEADER_BYTES = 10
const val MAX_PAYLOAD = 16384

/**
 * The relay frame codec — the BINARY framing.
 *
 * LAYOUT (byte-exact, BIG-endian):
 *   [ type:u8 | flags:u8 | streamId:u32 | payloadLen:u32 ]  // 10-byte header
 *   [ payload (≤ MAX_PAYLOAD) ]
 *
 * [json] parses the payload as a JSON object; a malformed payload throws there.
 */
data class Frame(
    val type: Int,
    val flags: Int,
    val streamId: Long,
    val payload: ByteArray,
) {
    /** Parse the payload as a JSON object (empty payload → `{}`). */
    fun json(): JSONObject =
        JSONObject(if (payload.isEmpty()) "{}" else String(payload, Charsets.UTF_8))

    // ByteArray-aware equality (data-class default would use reference equality).
    override fun equals(other: Any?): Boolean =
        other is Frame && type == other.type && flags == other.flags &&
            streamId == other.streamId && payload.contentEquals(other.payload)

    /**
     * Uses contentHashCode to match the content-based equals.
     */
    override fun hashCode(): Int =
        ((type * 31 + flags) * 31 + streamId.hashCode()) * 31 + payload.contentHashCode()

    override fun toString() =
        "Frame(type=$type, flags=$flags, streamId=$streamId, payload=${payload.contentToString()})"
}

/** Encode one frame → header ‖ payload. */
fun encodeFrame(f: Frame): ByteArray {
    // Checked before allocating, so an oversize payload never reaches the wire.
    require(f.payload.size <= MAX_PAYLOAD) { "frame too large" }
    val out = ByteArray(HEADER_BYTES + f.payload.size)
    out[0] = f.type.toByte()
    out[1] = f.flags.toByte()
    // Only the low 32 bits of streamId are written; decoding yields 0..4294967295.
    putU32(out, 2, f.streamId)
    putU32(out, 6, f.payload.size.toLong())
    System.arraycopy(f.payload, 0, out, HEADER_BYTES, f.payload.size)
    return out
}

/**
 * Split complete frames out of a rolling buffer; return (frames, leftover).
 * An incomplete trailing frame is returned as leftover; any frame whose
 * payloadLen exceeds MAX_PAYLOAD fails closed (throws).
 */
fun decodeFrames(buf: ByteArray): Pair<List<Frame>, ByteArray> {
    val frames = mutableListOf<Frame>()
    var off = 0
    while (buf.size - off >= HEADER_BYTES) {
        // Read as Long and checked before toInt(), so a huge length cannot wrap negative.
        val len = getU32(buf, off + 6)
        if (len > MAX_PAYLOAD) throw IllegalArgumentException("frame too large")
        val total = HEADER_BYTES + len.toInt()
        // Partial frame: stop and return its bytes for the caller to prepend to the next read.
        if (buf.size - off < total) break
        frames.add(
            Frame(
                buf[off].toInt() and 0xff,
                buf[off + 1].toInt() and 0xff,
                getU32(buf, off + 2),
                buf.copyOfRange(off + HEADER_BYTES, off + total),
            ),
        )
        off += total
    }
    // Leftover is a fresh copy, empty when every byte formed a frame.
    return frames to buf.copyOfRange(off, buf.size)
}

// ── big-endian u32 helpers ──────────────────────────────────────────────────
private fun putU32(b: ByteArray, at: Int, v: Long) {
    for (i in 0 until 4) b[at + i] = (v shr (24 - i * 8)).toByte()
}

private fun getU32(b: ByteArray, at: Int): Long {
    var v = 0L
    // Masking stops negative bytes sign-extending, e.g. 00 00 01 00 → 256.
    for (i in 0 until 4) v = (v shl 8) or (b[at + i].toLong() and 0xffL)
    return v
}
