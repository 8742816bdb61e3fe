/*
 * Runs PortalActivity's WebView bridge end to end against stub servers. The test plays the page
 * through StubWebViewEngine.pagePort, sending JSON requests and reading replies and events from
 * the same port. One long scenario covers the served shell, login with a token hidden from the
 * page, reads, the offline cache and refused writes, loss of auth, logout, and the app's own
 * links.
 */
package ma.dawud.connect.ui

import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import ma.dawud.connect.R
import ma.dawud.connect.portal.CacheStore
import ma.dawud.connect.portal.EncryptedTokenStorage
import ma.dawud.connect.portal.PortalApi
import ma.dawud.connect.stubs.StubServer
import ma.dawud.connect.stubs.StubWebViewEngine
import ma.dawud.connect.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A tap or a page load, as the engine hands it to the app's WebViewClient. */
class Get(private val url: String) : WebResourceRequest {
    /**
     * Every request is a main-frame GET with a user gesture and no headers.
     */
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Re-reads every message the page port has received, as JSON, on each access. Replies carry
     * the request id and events carry an event field.
     */
    private val inbox get() = StubWebViewEngine.pagePort!!.receivedMessages.map { JSONObject(it) }
    private var nextId = 1L

    /** Plays the page: sends one bridge message and waits for the reply to it. */
    private fun page(method: String, path: String, body: String? = null): JSONObject {
        // Ids start at 1, so the first login below is id 1.
        val id = nextId++
        val msg = JSONObject().put("id", id).put("method", method).put("path", path)
        if (body != null) msg.put("bodyKind", "text").put("body", body)
        StubWebViewEngine.pagePort!!.postMessage(WebMessage(msg.toString()))
        waitUntil { inbox.any { it.optLong("id", -1) == id } }
        return inbox.first { it.optLong("id", -1) == id }
    }

    @Test
    fun thePortalBridgesLoginReadsOfflineCacheAuthLossLogoutAndLinks() {
        StubServer.start()
        StubServer.portal.accounts["amina"] = "pw"
        val activity = Robolectric.buildActivity(PortalActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.portalWeb)
        val client = shadowOf(web).webViewClient
        // The app serves the shell page itself, and the page carries the pair link.
        val shell = client.shouldInterceptRequest(web, Get("https://app.portal.example/portal"))!!
        assertTrue(String(shell.data.readBytes()).contains("dawud-connect://pair"))
        client.onPageFinished(web, "https://app.portal.example/portal")
        // Once the page loads, the app first pushes a device event; with no pairing its state is
        // relink.
        waitUntil { inbox.any { it.optString("event") == "device" } }
        assertEquals("relink", inbox.first().getString("state"))

        val login = page("POST", "/api/portal/auth/login", """{"user":"amina","password":"pw"}""")
        // The page sees the placeholder token native, while the real token goes only to encrypted
        // storage.
        assertEquals("native", JSONObject(login.getString("body")).getString("token"))
        // The loggedIn event is the message just before the reply to id 1.
        assertEquals("loggedIn", inbox.let { it[it.indexOfFirst { m -> m.optLong("id", -1) == 1L } - 1] }.optString("event"))
        val token = EncryptedTokenStorage(app).read()!!
        assertTrue(token != "native")
        // The first read counts 1.
        assertEquals(1, JSONObject(page("GET", "/api/portal/me").getString("body")).getInt("reads"))

        StubServer.portal.offline = true
        val cached = page("GET", "/api/portal/me")
        // Offline, the same read is served from the cache with an unchanged body and a UTC
        // timestamp ending in Z.
        assertTrue(cached.getBoolean("fromCache"))
        assertTrue(cached.getString("cachedAt").endsWith("Z"))
        assertEquals(1, JSONObject(cached.getString("body")).getInt("reads"))
        val write = page("POST", "/api/portal/me", "{}")
        // Writes are not cached: offline they get 503 with OFFLINE_WRITE.
        assertEquals(503, write.getInt("status"))
        assertEquals(PortalApi.OFFLINE_WRITE, JSONObject(write.getString("body")).getString("error"))

        StubServer.portal.offline = false
        // Restarting the stub drops its sessions and accounts (the account is added again below).
        // The stored token then gets 401, the page receives authRequired, and the token is
        // deleted.
        StubServer.start()
        assertEquals(401, page("GET", "/api/portal/me").getInt("status"))
        waitUntil { inbox.last().optString("event") == "authRequired" }
        assertNull(EncryptedTokenStorage(app).read())

        StubServer.portal.accounts["amina"] = "pw"
        page("POST", "/api/portal/auth/login", """{"user":"amina","password":"pw"}""")
        page("GET", "/api/portal/me")
        // A logout message from the page clears both the token and the cached read.
        StubWebViewEngine.pagePort!!.postMessage(WebMessage("""{"logout":true}"""))
        waitUntil { EncryptedTokenStorage(app).read() == null && CacheStore.forApp(app).get("/api/portal/me") == null }

        // App links are handled natively: the pair link opens PairActivity, and the device link
        // opens MainActivity with EXTRA_STATUS set.
        assertTrue(client.shouldOverrideUrlLoading(web, Get("dawud-connect://pair")))
        assertEquals(PairActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(client.shouldOverrideUrlLoading(web, Get("dawud-connect://device")))
        val device = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, device.component?.className)
        assertTrue(device.getBooleanExtra(MainActivity.EXTRA_STATUS, false))
    }
}
