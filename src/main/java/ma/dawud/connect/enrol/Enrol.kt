package ma.dawud.connect.enrol

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ma.dawud.connect.BuildConfig
import ma.dawud.connect.wire.DeviceKey

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Device provisioning against `<apiBase><apiPrefix>/enrol`.
 *
 *  1. Validate/normalise the code through [normalizeCode] before any network I/O —
 *     a malformed code never reaches the network.
 *  2. POST the code, public key, device name and version details as JSON.
 *  3. Map the response status to [EnrolResult] states; only a 200 carries the
 *     identity.
 *  4. Runs on [Dispatchers.IO]; cancellation propagates to the caller.
 */
class Enrol(
    apiBase: String,
    private val http: OkHttpClient,
    private val apiPrefix: String = BuildConfig.API_PREFIX,
) {
    private val url = apiBase + apiPrefix + "/enrol"

    /**
     * Redeems [code] against the device's [key]. Returns a sealed [EnrolResult]; never
     * throws for server/network outcomes (those become [EnrolResult.Failed]).
     */
    suspend fun enrol(
        code: String,
        key: DeviceKey,
        deviceName: String,
        osVersion: String,
        appVersion: String,
    ): EnrolResult {
        // Client-check the code first: a malformed code never reaches the network.
        val normalised = normalizeCode(code) ?: return EnrolResult.Invalid

        val body = JSONObject()
            .put("code", normalised)
            .put("publicKey", key.publicKeyB64)
            .put("deviceName", deviceName)
            .put("", "android")
            .put("osVersion", osVersion)
            .put("appVersion", appVersion)
            .toString()
            .toRequestBody("application/json".toMediaType())

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).post(body).build()
                http.newCall(request).execute().use { response ->
                    when (response.code) {
                        200 -> parseOk(response.body?.string().orEmpty())
                        400, 404 -> EnrolResult.Invalid
                        429 -> EnrolResult.RateLimited
                        409 -> EnrolResult.Used
                        410 -> EnrolResult.Expired
                        else -> EnrolResult.Failed("status ${response.code}")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                EnrolResult.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun parseOk(json: String): EnrolResult = try {
        val o = JSONObject(json)
        val deviceId = o.optString("deviceId")
        val hubId = o.optString("hubId")
        if (deviceId.isEmpty() || hubId.isEmpty()) {
            EnrolResult.Failed("bad response")
        } else {
            val label = o.optString("label").ifEmpty { null }
            EnrolResult.Ok(deviceId, hubId, label)
        }
    } catch (e: Exception) {
        EnrolResult.Failed("bad response")
    }
}
