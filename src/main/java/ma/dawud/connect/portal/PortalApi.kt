package ma.dawud.connect.portal

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ma.dawud.connect.BuildConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Calls the portal API on behalf of the page: the auth-token capture, the session loss on a 401,
 * and the offline rule for writes.
 */
class PortalApi(
    http: OkHttpClient,
    private val base: HttpUrl,
    private val tokens: TokenStorage,
    private val userAgent: String = "DawudConnect/${BuildConfig.APP_VERSION}",
    private val cache: CacheStore? = null,
) {
    /**
     * Built from the shared client so it keeps that client's settings; the 30 s call timeout
     * bounds the whole round trip, including reading the body.
     */
    private val client = http.newBuilder()
        .callTimeout(30, TimeUnit.SECONDS)
        // A redirect is returned as is, never followed to another origin
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /** Runs one request on the IO dispatcher. Network failures become replies. */
    suspend fun call(req: BridgeRequest): BridgeReply = withContext(Dispatchers.IO) {
        try {
            client.newCall(build(req)).execute().use { resp ->
                val body = resp.body?.string()
                // Only these two headers are passed back to the page; all others are dropped.
                val headers = HashMap<String, String>()
                for (name in listOf("content-type", "x-dawud-min-portal")) {
                    resp.header(name)?.let { headers[name] = it }
                }
                // A login counts only with a 200 and a body; any other status reaches the page
                // unchanged.
                if (req.isAuthCall && resp.code == 200 && body != null) {
                    val (rewritten, captured) = captureToken(body)
                    // With no token captured, the reply falls through and is handled like any
                    // other.
                    if (captured) {
                        // A new session: nothing cached before it may be served
                        cache?.wipe()
                        return@withContext BridgeReply(
                            id = req.id, status = resp.code, body = rewritten,
                            headers = headers, loggedIn = true,
                        )
                    }
                }
                // A 401 on the auth call is a failed login, not a lost session, so the stored
                // token is kept.
                if (resp.code == 401 && !req.isAuthCall) {
                    tokens.clear()
                    cache?.wipe()
                    return@withContext BridgeReply(
                        id = req.id, status = 401, body = body, headers = headers, authRequired = true,
                    )
                }
                // Every GET reply is handed to the cache whatever its status; a 401 outside auth
                // returned above and never gets here.
                if (req.method == "GET") {
                    cache?.put(req.path, resp.code, body, headers["content-type"])
                }
                BridgeReply(id = req.id, status = resp.code, body = body, headers = headers)
            }
        } catch (err: CancellationException) {
            throw err // never turn a cancelled round-trip into a fake network failure
        } catch (err: IOException) {
            // Unreachable network or timeout: the cache may answer a read.
            offline(req)
        } catch (err: Exception) {
            // Any other failure, such as a rejected path from build, gives status 0 with no body.
            BridgeReply(id = req.id, status = 0, body = null)
        }
    }

    /** Offline, the cache only ever answers a read. A write gets an error. */
    fun offline(req: BridgeRequest): BridgeReply {
        // Every method but GET counts as a write, including DELETE and HEAD.
        if (req.method != "GET") {
            return BridgeReply(
                req.id, 503,
                JSONObject().put("error", OFFLINE_WRITE).toString(),
                mapOf("content-type" to "application/json"),
            )
        }
        // Status 0 with no body means no answer, the same as a failed request.
        if (!CacheStore.cacheable(req.path)) return BridgeReply(id = req.id, status = 0, body = null)
        val hit = cache?.get(req.path) ?: return BridgeReply(id = req.id, status = 0, body = null)
        return BridgeReply(
            id = req.id, status = hit.status, body = hit.body, fromCache = true,
            cachedAt = hit.cachedAtIso(),
            headers = hit.contentType?.let { mapOf("content-type" to it) } ?: emptyMap(),
        )
    }

    /** Drops the token and everything cached. */
    fun logout() {
        tokens.clear()
        cache?.wipe()
    }

    /**
     * Builds the real request. The path is resolved against [base] and must stay on its host,
     * under /api/portal/.
     */
    fun build(req: BridgeRequest): Request {
        val url = base.resolve(req.path) ?: throw IllegalArgumentException("bad path")
        // The host check catches an absolute or scheme-relative path; the prefix check catches one
        // that climbed out.
        require(url.host == base.host && url.encodedPath.startsWith(BridgeRequest.PREFIX)) { "path left the API" }

        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            // Marks the request as coming from the portal
            .header("X-Dawud-Portal", "0.1.2")
        // The page's headers may replace User-Agent, but the Authorization set next always
        // replaces one the page sent.
        req.headers.forEach { (k, v) -> if (k != "content-type") builder.header(k, v) }
        // With no stored token, no Authorization header is sent.
        tokens.read()?.let { builder.header("Authorization", "Bearer $it") }

        val body: RequestBody? = when (req.bodyKind) {
            "text" -> (req.textBody ?: "").toRequestBody(
                (req.headers["content-type"] ?: "application/json").toMediaTypeOrNull(),
            )
            "multipart" -> {
                val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
                for (p in req.parts) {
                    // Invalid base64 throws IllegalArgumentException here, which call turns into
                    // status 0.
                    if (p.dataB64 != null) {
                        mb.addFormDataPart(
                            p.name, p.filename ?: "file",
                            Base64.decode(p.dataB64, Base64.DEFAULT).toRequestBody(
                                (p.type ?: "application/octet-stream").toMediaTypeOrNull(),
                            ),
                        )
                    } else {
                        mb.addFormDataPart(p.name, p.value ?: "")
                    }
                }
                mb.build()
            }
            else -> if (req.method == "POST" || req.method == "PUT" || req.method == "PATCH")
                ByteArray(0).toRequestBody() else null
        }
        return builder.method(req.method, body).build()
    }

    /**
     * On a successful login the token is pulled out and stored natively, and the body is
     * rewritten to the sentinel. A failed login leaves the body untouched (it carries an error
     * message the portal should show).
     */
    fun captureToken(body: String): Pair<String, Boolean> {
        // A body that is not JSON is returned unchanged and nothing is stored.
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return body to false
        }
        val token = json.optString("token", "")
        // A token equal to the placeholder counts as absent, so the placeholder is never stored as
        // a token.
        if (token.isEmpty() || token == PLACEHOLDER) return body to false
        tokens.write(token)
        // The page only ever sees the placeholder, never the real token.
        json.put("token", PLACEHOLDER)
        return json.toString() to true
    }

    companion object {
        const val PLACEHOLDER = "native"

        const val OFFLINE_WRITE =
            "Cette action a besoin du r\u00e9seau"

        /** The only host that is ever called. */
        fun defaultBase(): HttpUrl {
            // Takes the first entry of a comma-separated list, trimmed: "a.example, b.example"
            // gives "a.example".
            val host = "client.example".split(',')[0].trim()
            return "https://$host/".toHttpUrl()
        }
    }
}
