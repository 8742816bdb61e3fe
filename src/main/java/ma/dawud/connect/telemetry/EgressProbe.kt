package ma.dawud.connect.telemetry

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * The egress signal: a plain HTTPS lookup with a 10s call timeout. Null on any failure, so a failed
 * probe never blocks the caller. The `org` string is split into ASN and carrier by [parseOrg].
 */
class EgressProbe(http: OkHttpClient, private val url: String = DEFAULT_URL) {
    /**
     * The derived client shares the caller's pool; the 10s timeout applies only to this copy.
     */
    private val client = http.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()

    /**
     * execute() blocks, so the call runs on the IO dispatcher.
     */
    suspend fun probe(): Egress? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.code != 200) return@withContext null
                // An empty body makes JSONObject throw, which ends in the null result below.
                val json = JSONObject(resp.body?.string().orEmpty())
                // Without an IP there is no usable signal, so nothing partial is returned.
                val ip = json.optString("ip", "").takeIf { it.isNotEmpty() } ?: return@withContext null
                val (asn, carrier) = parseOrg(json.optString("org", "").takeIf { it.isNotEmpty() })
                Egress(
                    ip = ip,
                    country = json.optString("country", "").takeIf { it.isNotEmpty() }?.uppercase(),
                    city = json.optString("city", "").takeIf { it.isNotEmpty() },
                    asn = asn,
                    carrier = carrier,
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a null result.
            throw e
        } catch (e: Exception) {
            null   // any failure = no signal
        }
    }

    companion object {
        const val DEFAULT_URL = "https://ipinfo.io/json"
    }
}
