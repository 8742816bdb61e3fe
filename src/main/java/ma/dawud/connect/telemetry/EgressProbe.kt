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

/**
 * Splits an `org` string such as "AS6713 Maroc Telecom" into the upper-case ASN and a carrier name:
 * known Moroccan carriers are named by ASN, anything else falls back to the text after the ASN.
 */
fun parseOrg(org: String?): Pair<String?, String?> {
    if (org.isNullOrEmpty()) return null to null
    // Case-insensitive: "as6713 x" yields ASN "AS6713".
    val m = Regex("^(AS[0-9]+)\\s*(.*)$", RegexOption.IGNORE_CASE).find(org)
        ?: return null to org
    val asn = m.groupValues[1].uppercase()
    // A known ASN overrides the trailing text. "AS6713" alone still gives a carrier.
    return asn to (MA_CARRIERS[asn] ?: m.groupValues[2].ifEmpty { null })
}

/**
 * Keys are upper case to match the upper-cased ASN.
 */
private val MA_CARRIERS = mapOf(
    "AS6713" to "Maroc Telecom",
    "AS36903" to "Maroc Telecom",
    "AS36925" to "Orange Maroc",
    "AS36884" to "inwi",
)
