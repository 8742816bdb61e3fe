/*
 * Runs a real ConnectService against StubServer end to end. A paired service signs in and comes
 * UP. It relays gateway streams to allowed destinations with credit and counts the bytes. It wipes
 * its pairing on REVOKE, and it raises one alert after a long drop while the wake lock follows the
 * wake policy. Each test pairs with pairWithHub, starts through startService, which blocks until
 * UP, and is torn down by stop.
 */
package ma.dawud.connect.service

import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import ma.dawud.connect.R
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.portal.CacheStore
import ma.dawud.connect.requireTestNet
import ma.dawud.connect.wire.EncryptedFileKeyStorage
import ma.dawud.connect.wire.FrameType
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import ma.dawud.connect.pairWithHub
import ma.dawud.connect.stubs.StubServer
import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.update.UpdateStore
import ma.dawud.connect.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so stop can destroy the service after each test; it stays null when a test never starts
     * one.
     */
    private var service: ServiceController<ConnectService>? = null

    private fun startService(): ConnectService {
        service = Robolectric.buildService(ConnectService::class.java).create().startCommand(0, 1)
        waitUntil { ConnectService.uiState.value == ConnState.UP }
        return service!!.get()
    }

    @After
    fun stop() { service?.destroy() }

    @Test
    fun pairedServiceSignsInAndComesUp() {
        pairWithHub(app)
        // The stub advertises one gateway host and a newer version. The test expects the host to
        // be saved as learned and an update for 0.2.0 to become pending.
        StubServer.gateway.gatewayHosts = listOf("gw2.tunnel.example")
        StubServer.gateway.latestVersion = "0.2.0"
        StubServer.update.versionJson = """{"version":"0.2.0","apkUrl":"https://vendor.example/a.apk","sha256":"ab"}"""
        startService()
        assertEquals(listOf("Ligne 1"), ConnectService.uiLines.value)
        assertEquals(listOf("gw2.tunnel.example"), AppPrefs.learnedHosts(app))
        waitUntil { UpdateStore.pending(app)?.version == "0.2.0" }
    }

    /**
     * Titles of posted notifications on DropNotifier's channel, read from the title extra.
     */
    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == DropNotifier.CHANNEL_ID }.map { it.extras.getString("android.title") }

    @Test
    fun gatewayStreamsAreRelayedToTheAllowedDestinationOnlyAndCounted() {
        requireTestNet()
        pairWithHub(app)
        startService()
        val gw = StubServer.gateway.nextSession()
        gw.send(FrameType.OPEN, 1, JSONObject().put("host", "echo.dest.example").put("port", 7))
        gw.expect(FrameType.OPEN_OK)
        // 20_000 bytes go out as DATA frames of 16_000 and 4_000 bytes. The loop gathers echoed
        // DATA and WINDOW credit until every byte is back and some credit has arrived; the credit
        // totals exactly the 20_000 bytes sent.
        val sent = ByteArray(20_000) { (it % 251).toByte() }
        gw.send(FrameType.DATA, 1, sent.copyOfRange(0, 16_000))
        gw.send(FrameType.DATA, 1, sent.copyOfRange(16_000, 20_000))
        var echoed = ByteArray(0)
        var credit = 0L
        while (echoed.size < sent.size || credit == 0L) {
            val f = gw.received.poll(15, TimeUnit.SECONDS)!!
            if (f.type == FrameType.DATA) echoed += f.payload
            if (f.type == FrameType.WINDOW) credit += f.json().getLong("credit")
        }
        assertArrayEquals(sent, echoed)
        assertEquals(20_000L, credit)
        // After CLOSE, further DATA on that stream draws a RESET.
        gw.send(FrameType.CLOSE, 1, JSONObject())
        gw.send(FrameType.DATA, 1, byteArrayOf(1))
        gw.expect(FrameType.RESET)

        // A host off the list and the next requested host both get OPEN_ERR with code "policy".
        gw.send(FrameType.OPEN, 3, JSONObject().put("host", "elsewhere.example").put("port", 7))
        assertEquals("policy", gw.expect(FrameType.OPEN_ERR).json().getString("code"))
        gw.send(FrameType.OPEN, 5, JSONObject().put("host", "private.dest.example").put("port", 7))
        assertEquals("policy", gw.expect(FrameType.OPEN_ERR).json().getString("code"))

        // The byte counter is read only after 6 s of main-looper time. Its 40_000 is 20_000 sent
        // plus 20_000 echoed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(40_000L, AppPrefs.counter(app).today())
    }

    @Test
    fun revokeWipesThePairingAndRaisesTheRelinkAlert() {
        pairWithHub(app)
        // A cached portal entry is stored first so the revoke wipe can be checked.
        CacheStore.forApp(app).put("/api/portal/me", 200, "{}", null)
        startService()
        // REVOKE arrives on stream 0. The test expects the key storage emptied, the revoked flag
        // set, the device id gone, the cache cleared and exactly one relink alert.
        StubServer.gateway.nextSession().send(FrameType.REVOKE, 0, JSONObject().put("reason", "removed"))
        waitUntil { ConnectService.uiState.value == ConnState.REVOKED && titles().isNotEmpty() }
        assertNull(EncryptedFileKeyStorage(app).read())
        assertTrue(AppPrefs.prefs(app).getBoolean(AppPrefs.REVOKED, false))
        assertNull(DeviceStore.deviceId(app))
        assertNull(CacheStore.forApp(app).get("/api/portal/me"))
        assertEquals(listOf(app.getString(R.string.alert_relink_title)), titles())
    }

    @Test
    fun aLongDropAlertsOnceAndTheWakeLockFollowsThePolicy() {
        pairWithHub(app)
        val svc = startService()
        // Reads the most recent wake lock Robolectric has recorded.
        val lock = { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        waitUntil { lock() }
        // With refusing set, closing the session with code 1001 makes each reconnect fail, so the
        // state stays CONNECTING.
        StubServer.gateway.refusing = true
        StubServer.gateway.nextSession().close(1001)
        waitUntil { ConnectService.uiState.value == ConnState.CONNECTING }
        val looper = shadowOf(Looper.getMainLooper())
        // At 170 s down there is no alert. After 190 s, past the 180 s limit, the internet alert
        // has been posted.
        looper.idleFor(Duration.ofSeconds(170))
        assertEquals(emptyList<String>(), titles())
        looper.idleFor(Duration.ofSeconds(20))
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals(listOf(app.getString(R.string.alert_internet_title)), titles())
        // The lock is still held after about five minutes, below 900 s of down time. Eleven more
        // minutes pass that limit, and the lock is released.
        assertTrue(lock())
        looper.idleFor(Duration.ofMinutes(11))
        assertTrue(!lock())
        StubServer.gateway.refusing = false
        // networkChanged triggers a reconnect that now succeeds. The state returns to UP, the
        // alert is removed and the lock is held again.
        svc.tunnel!!.networkChanged()
        waitUntil { ConnectService.uiState.value == ConnState.UP && titles().isEmpty() && lock() }
    }
}
