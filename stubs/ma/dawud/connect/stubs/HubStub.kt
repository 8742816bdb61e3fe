// Stand-in for the hub's enrol API (https://pairing.example/api/connect/enrol): hands out pairing
// codes with an expiry, redeems each once for a device id, and remembers each device's public key.
package ma.dawud.connect.stubs

import java.security.SecureRandom
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class HubStub {
    private class Code(val expiresAt: Long, var used: Boolean = false)

    private val codes = HashMap<String, Code>()
    private val keys = HashMap<String, String>()
    private val tries = ArrayDeque<Long>()
    private val random = SecureRandom()

    @Synchronized
    fun reset() { codes.clear(); keys.clear(); tries.clear() }

    /** A fresh code of 8 symbols, valid for [ttlMs]. */
    @Synchronized
    fun newCode(ttlMs: Long = 10 * 60_000L): String {
        val code = String(CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] })
        codes[code] = Code(System.currentTimeMillis() + ttlMs)
        return code
    }

    /** The raw Ed25519 public key the device enrolled with, base64. */
    @Synchronized
    fun publicKey(deviceId: String): String? = keys[deviceId]

    @Synchronized
    fun dispatch(r: RecordedRequest): MockResponse {
        if (r.method != "POST" || r.path != "/api/connect/enrol") return json(404, JSONObject().put("error", "not found"))
        val now = System.currentTimeMillis()
        while (tries.isNotEmpty() && tries.first() < now - 60_000) tries.removeFirst()
        if (tries.size >= TRIES_PER_MINUTE) return json(429, JSONObject().put("error", "rate limited"))
        tries.addLast(now)
        val body = try { JSONObject(r.body.readUtf8()) } catch (e: Exception) { null }
        val codeText = body?.optString("code").orEmpty()
        val key = body?.optString("publicKey").orEmpty()
        val keyOk = try { Base64.getDecoder().decode(key).size == 32 } catch (e: Exception) { false }
        if (codeText.length != 8 || !keyOk) return json(400, JSONObject().put("error", "malformed"))
        val code = codes[codeText] ?: return json(404, JSONObject().put("error", "unknown code"))
        if (code.used) return json(409, JSONObject().put("error", "used"))
        if (now > code.expiresAt) return json(410, JSONObject().put("error", "expired"))
        code.used = true
        val deviceId = "dev-" + (keys.size + 1)
        keys[deviceId] = key
        return json(200, JSONObject().put("deviceId", deviceId).put("hubId", HUB_ID)
            .put("label", body!!.optString("deviceName").ifEmpty { deviceId }))
    }

    companion object {
        const val HUB_ID = "hub-casa-1"
        const val TRIES_PER_MINUTE = 5
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

        fun json(status: Int, o: JSONObject): MockResponse =
            MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(o.toString())
    }
}
