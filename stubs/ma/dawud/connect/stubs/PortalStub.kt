// Stand-in for the client's portal API and public files (https://client.example): a login under
// /api/portal/auth/ that hands out a token, one resource that wants that token as a Bearer, and
// the public files a run puts under /uploads/. A run can take it offline (connections dropped).
package ma.dawud.connect.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject

class PortalStub {
    /** Accounts that may log in: user to password. */
    val accounts = HashMap<String, String>()
    /** Public files by path under /uploads/. */
    val uploads = HashMap<String, ByteArray>()
    @Volatile var offline = false
    private val tokens = HashMap<String, String>()
    private val reads = HashMap<String, Int>()

    @Synchronized
    fun reset() { accounts.clear(); uploads.clear(); tokens.clear(); reads.clear(); offline = false }

    @Synchronized
    fun dispatch(r: RecordedRequest): MockResponse {
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val path = r.path.orEmpty()
        return when {
            r.method == "POST" && path == "/api/portal/auth/login" -> {
                val body = try { JSONObject(r.body.readUtf8()) } catch (e: Exception) { JSONObject() }
                val user = body.optString("user")
                if (user.isEmpty() || accounts[user] != body.optString("password")) {
                    HubStub.json(401, JSONObject().put("error", "identifiants invalides"))
                } else {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = user
                    HubStub.json(200, JSONObject().put("token", token).put("user", user))
                }
            }
            r.method == "GET" && path == "/api/portal/me" -> {
                val user = tokens[r.getHeader("Authorization")?.removePrefix("Bearer ")]
                    ?: return HubStub.json(401, JSONObject().put("error", "session"))
                val n = (reads[user] ?: 0) + 1
                reads[user] = n
                HubStub.json(200, JSONObject().put("user", user).put("reads", n))
            }
            r.method == "GET" && path.startsWith("/uploads/") -> uploads[path.substringBefore('?')]
                ?.let { MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(it)) }
                ?: MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    }
}
