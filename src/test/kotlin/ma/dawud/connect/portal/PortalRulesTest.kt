/*
 * Exercises the portal bridge from request to reply. BridgeRequest.parse turns page JSON into a
 * request and returns null for anything it refuses; PortalApi.build turns that into an HTTP call
 * on one host; BridgeReply serialises the answer. The file also covers CacheStore size rules and
 * eviction, PortalAssets and NavPolicy URL decisions, PortalAction parsing, the DeviceEvents
 * countdown, and how ResilientTokenStorage falls back when its primary store throws.
 */
package ma.dawud.connect.portal

import java.io.File
import java.nio.file.Files
import ma.dawud.connect.tunnel.ConnState
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalRulesTest {
    /**
     * Builds a GET for "/api/portal/me" with a lower-case method and splices extra raw JSON
     * members in after the path. The next line shows that parse upper-cases the method.
     */
    private fun req(extra: String) = BridgeRequest.parse("""{"id":1,"method":"get","path":"/api/portal/me"$extra}""")

    @Test
    fun bridgeRequestsAreCheckedBeforeAnythingIsSent() {
        assertEquals("GET", req("")!!.method)
        // pathOk refuses each of these: plain and percent-encoded dot segments, an empty segment,
        // paths outside "/api/portal/", a space, a fragment, an overlong path, and admin paths in
        // mixed case or percent-encoded spellings.
        listOf("/api/portal/x/../admin", "/api/portal//x", "/api/portal/admin/users", "/api/other", "/api/portal/a b",
            "/api/portal/a#b", "/api/portal/" + "a".repeat(2048), "/api/portal/Admin/users", "/api/portal/%61dmin/users",
            "/api/portal/x/%2e%2e/admin").forEach { assertFalse(it, BridgeRequest.pathOk(it)) }
        // parse returns null rather than throwing for each of these: a negative id, a TRACE
        // method, a body on a GET, an unknown bodyKind, a text body one character over MAX_BODY, a
        // multipart part with an empty name, and text that is not JSON.
        assertNull(BridgeRequest.parse("""{"id":-1,"method":"GET","path":"/api/portal/me"}"""))
        assertNull(BridgeRequest.parse("""{"id":1,"method":"TRACE","path":"/api/portal/me"}"""))
        assertNull(req(""","bodyKind":"text","body":"x""""))
        assertNull(BridgeRequest.parse("""{"id":1,"method":"POST","path":"/api/portal/me","bodyKind":"xml"}"""))
        assertNull(BridgeRequest.parse("""{"id":1,"method":"POST","path":"/api/portal/me","bodyKind":"text","body":"${"x".repeat(BridgeRequest.MAX_BODY + 1)}"}"""))
        assertNull(BridgeRequest.parse("""{"id":1,"method":"POST","path":"/api/portal/me","bodyKind":"multipart","body":[{"name":"","value":"v"}]}"""))
        assertNull(BridgeRequest.parse("not json"))
        // Header names come out lower-cased. "Origin" is dropped, and so is the content-type entry
        // whose value carries a CR/LF pair, which leaves only accept and x-dawud-portal.
        val h = req(""","headers":{"Accept":"a","Origin":"evil","x-dawud-portal":"1","content-type":"x\r\nInjected: 1"}""")!!.headers
        assertEquals(mapOf("accept" to "a", "x-dawud-portal" to "1"), h)
        // isLogout returns false for text that is not JSON instead of throwing.
        assertTrue(BridgeRequest.isLogout("""{"logout":true}"""))
        assertFalse(BridgeRequest.isLogout("nope"))
    }

    @Test
    fun portalApiBuildsOnlyForItsHostWithTheTokenAndMultipart() {
        // The seeded token is sent as a Bearer Authorization header. The base URL fixes the only
        // host that built requests may target.
        val api = PortalApi(OkHttpClient(), "https://client.example/".toHttpUrl(), MemoryTokenStorage("t0k"))
        val get = api.build(req(""","headers":{"accept":"application/json"}""")!!)
        assertEquals("https://client.example/api/portal/me", get.url.toString())
        assertEquals("Bearer t0k", get.header("Authorization"))
        assertEquals("application/json", get.header("accept"))
        // A multipart body mixes a file part (name, filename, type, base64 data) with a plain
        // value part. The file part keeps its declared type and its decoded length of 3 bytes.
        val upload = BridgeRequest.parse("""{"id":2,"method":"POST","path":"/api/portal/files","bodyKind":"multipart",
            "body":[{"name":"f","filename":"a.png","type":"image/png","dataB64":"AAEC"},{"name":"note","value":"hi"}]}""")!!
        val body = api.build(upload).body as MultipartBody
        assertEquals("image/png", body.part(0).body.contentType().toString())
        assertEquals(3L, body.part(0).body.contentLength())
        assertEquals("hi", Buffer().also { body.part(1).body.writeTo(it) }.readUtf8())
        // This request is built directly, bypassing parse. A path starting with "//" would
        // otherwise name another host, and build must throw for it.
        val away = BridgeRequest(3, "GET", "//evil.example/api/portal/x", "none", null, emptyList(), emptyMap())
        assertTrue(runCatching { api.build(away) }.isFailure)
        // The first element of captureToken's pair is the JSON with the token value replaced by
        // "native" and every other key kept.
        assertEquals("""{"token":"native","u":1}""", PortalApi(OkHttpClient(), "https://client.example/".toHttpUrl(), MemoryTokenStorage())
            .captureToken("""{"token":"abc","u":1}""").first)
    }

    @Test
    fun bridgeRepliesAlwaysCarryEveryKey() {
        // A null body is written as an explicit JSON null, not left out, so the page always finds
        // each key.
        val j = JSONObject(BridgeReply(3, 200, null, mapOf("content-type" to "a"), fromCache = true, cachedAt = "t").toJson())
        assertTrue(j.isNull("body"))
        assertEquals("t", j.getString("cachedAt"))
        assertTrue(j.getBoolean("fromCache"))
        assertEquals("a", j.getJSONObject("headers").getString("content-type"))
        assertEquals("""{"event":"loggedIn"}""", BridgeReply.event("loggedIn"))
    }

    @Test
    fun cacheKeepsPortalReadsUnderItsCapAndEvictsTheOldest() {
        // The cache reads its clock through the lambda, so bumping now moves the time that put
        // stamps on an entry.
        var now = 0L
        val dir = Files.createTempDirectory("cache").toFile()
        val cache = CacheStore(dir, { now }, maxEntries = 2, maxBodyChars = 20)
        // None of the first four puts is stored. Paths under auth and billing are skipped, a 500
        // status is skipped, and a body of 21 characters is one over maxBodyChars = 20. The empty
        // directory proves all four.
        cache.put("/api/portal/auth/me", 200, "{}", null)
        cache.put("/api/portal/billing/x?y=1", 200, "{}", null)
        cache.put("/api/portal/a", 500, "{}", null)
        cache.put("/api/portal/a", 200, "x".repeat(21), null)
        assertEquals(0, dir.listFiles()!!.size)
        // Each put advances the clock by 1000 ms. With room for two entries, writing c evicts a,
        // the oldest. Entry c carries cachedAt 3000, which cachedAtIso renders as
        // 1970-01-01T00:00:03Z.
        listOf("/api/portal/a", "/api/portal/b", "/api/portal/c").forEach { now += 1000; cache.put(it, 200, it, "text/plain") }
        assertNull(cache.get("/api/portal/a"))
        assertEquals(CacheEntry("/api/portal/c", 200, "/api/portal/c", "text/plain", 3000), cache.get("/api/portal/c"))
        assertEquals("1970-01-01T00:00:03Z", cache.get("/api/portal/c")!!.cachedAtIso())
        // After every file is corrupted, get returns null instead of throwing. wipe then deletes
        // all files.
        dir.listFiles()!!.forEach { it.writeText("{broken") }
        assertNull(cache.get("/api/portal/b"))
        cache.wipe()
        assertEquals(0, dir.listFiles()!!.size)
    }

    @Test
    fun assetsLinksAndNavigationStayOnThePortalHost() {
        // A bare "/portal" maps to portal/index.html, and the MIME type is taken from the
        // extension regardless of case.
        assertEquals(PortalAssets.Asset("portal/index.html", "text/html"), PortalAssets.resolve("https://app.portal.example/portal"))
        assertEquals("image/png", PortalAssets.resolve("https://app.portal.example/portal/img/A.PNG")!!.mime)
        // Only these URLs resolve: https, the default port with no port written, no user info, the
        // portal host, a real "/portal/" segment and no encoded dot segment. Each listed URL
        // breaks exactly one of these rules.
        listOf("http://app.portal.example/portal/a.js", "https://app.portal.example:443/portal/a.js", "https://u@app.portal.example/portal/a.js",
            "https://app.portal.example/portal/%2E%2E/x", "https://app.portal.example/portalx", "https://other.example/portal/a.js")
            .forEach { assertNull(it, PortalAssets.resolve(it)) }
        // publicRemote moves "/uploads/" URLs onto the given host and keeps the encoded path and
        // the query; it returns null for other paths. siteLink also moves the URL but drops the
        // query and fragment.
        assertEquals("https://client.example/uploads/a%20b.png?v=2", PortalAssets.publicRemote("https://app.portal.example/uploads/a%20b.png?v=2", "client.example"))
        assertNull(PortalAssets.publicRemote("https://app.portal.example/private/a.png", "client.example"))
        assertEquals("https://client.example/legal/cgu", PortalAssets.siteLink("https://app.portal.example/legal/cgu?x=1#t", "client.example"))
        assertEquals("application/octet-stream", PortalAssets.mimeFor("noext"))
        // STAY is returned for https pages under /portal, BLOCK for other paths on the portal
        // host, and EXTERNAL for plain http and tel: links. APP_PAIR is returned only for the pair
        // link of the app scheme; other app links and javascript: are blocked.
        assertEquals(NavDecision.STAY, NavPolicy.decide("https://app.portal.example/portal/page.html"))
        assertEquals(NavDecision.BLOCK, NavPolicy.decide("https://app.portal.example/elsewhere"))
        assertEquals(NavDecision.EXTERNAL, NavPolicy.decide("http://app.portal.example/portal"))
        assertEquals(NavDecision.EXTERNAL, NavPolicy.decide("tel:+212600000000"))
        assertEquals(NavDecision.APP_PAIR, NavPolicy.decide("dawud-connect://pair"))
        assertEquals(NavDecision.BLOCK, NavPolicy.decide("dawud-connect://other"))
        assertEquals(NavDecision.BLOCK, NavPolicy.decide("javascript:alert(1)"))
        // A "relink" action opens the device screen. An explicit null action is IGNORED, and a
        // message with no action key yields null.
        assertEquals(PortalAction.OPEN_DEVICE_SCREEN, PortalAction.of("""{"action":"relink"}"""))
        assertEquals(PortalAction.IGNORED, PortalAction.of("""{"action":null}"""))
        assertNull(PortalAction.of("""{"id":1}"""))
    }

    @Test
    fun deviceEventsCountDownToDown() {
        // ev fixes the fifth argument at 5_000 and the last at 1_000_000. The labels traced below
        // are: unpaired gives "none", revoked gives "relink", SLEEPING with no down time gives
        // "up", 1 s offline gives "waiting", and 180 s offline gives "down".
        fun ev(s: ConnState, down: Long?, now: Long, paired: Boolean = true, revoked: Boolean = false) =
            DeviceEvents.event(s, revoked, paired, down, 5_000, now, 1_000_000)
        assertEquals(DeviceEvent("none", 1_000_000), ev(ConnState.IDLE, null, 0, paired = false))
        assertEquals(DeviceEvent("relink", 990_000), ev(ConnState.UP, 0, 10_000, revoked = true))
        assertEquals(DeviceEvent("up", 995_000), ev(ConnState.SLEEPING, null, 10_000))
        assertEquals(DeviceEvent("waiting", 999_000), ev(ConnState.OFFLINE, 9_000, 10_000))
        assertEquals(DeviceEvent("down", 820_000), ev(ConnState.OFFLINE, 0, 180_000))
        // The countdown implies a 180_000 ms limit: down since 1_000, at 61_000 there are 1_000 +
        // 180_000 - 61_000 = 120_000 ms left. The result is null once the limit is reached, and
        // null while UP.
        assertEquals(120_000L, DeviceEvents.msUntilDown(ConnState.OFFLINE, false, true, 1_000, 61_000))
        assertNull(DeviceEvents.msUntilDown(ConnState.OFFLINE, false, true, 0, 180_000))
        assertNull(DeviceEvents.msUntilDown(ConnState.UP, false, true, 0, 1))
    }

    /**
     * Every method throws while broken is true. Once broken is false, the class keeps the token in
     * stored.
     */
    private class Failing : TokenStorage {
        var broken = true
        var stored: String? = null
        override fun read(): String? = if (broken) error("keystore") else stored
        override fun write(token: String) { if (broken) error("keystore"); stored = token }
        override fun clear() { if (broken) error("keystore"); stored = null }
    }

    @Test
    fun tokenStorageFallsBackAndAlwaysReads() {
        val primary = Failing()
        val fallback = MemoryTokenStorage("old")
        var resets = 0
        // The callback counts resets. A write while the primary throws calls it once and lands in
        // the fallback, and read then returns the fallback value.
        val store = ResilientTokenStorage(primary, fallback) { resets++ }
        store.write("a")
        assertEquals(1, resets)
        assertEquals("a", fallback.read())
        assertEquals("a", store.read())
        // When the reset callback repairs the primary, the write reaches the primary and the
        // fallback is cleared.
        val healed = ResilientTokenStorage(primary, fallback) { resets++; primary.broken = false }
        healed.write("b")
        assertEquals("b", primary.stored)
        assertNull(fallback.read())
        primary.broken = true
        // clear with a failing primary still makes read return null. With no fallback at all, a
        // written value stays readable.
        store.clear()
        assertNull(store.read())
        assertEquals("m", ResilientTokenStorage(Failing(), null) {}.apply { write("m") }.read())
    }
}
