package ma.dawud.connect

import android.content.Context
import android.os.Looper
import java.net.NetworkInterface
import kotlinx.coroutines.runBlocking
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.enrol.Enrol
import ma.dawud.connect.enrol.EnrolResult
import ma.dawud.connect.enrol.PairFlow
import ma.dawud.connect.service.DeviceStore
import ma.dawud.connect.stubs.StubServer
import ma.dawud.connect.wire.EncryptedFileKeyStorage
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds, failing after [timeoutMs] of real time. */
fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The relay destination is the test host that tools/testnet.sh makes; without it, stop before any packet. */
fun requireTestNet() {
    check(NetworkInterface.getByName("dawud-h") != null) { "no test host: run the tests through tools/test.sh" }
}

/** Pairs the phone with the hub stand-in (fresh, unless a [code] of its is given) through the app's own PairFlow and Enrol. */
fun pairWithHub(ctx: Context, code: String? = null, consent: Boolean = true): EnrolResult.Ok {
    if (code == null) StubServer.start()
    val c = code ?: StubServer.hub.newCode()
    val result = runBlocking {
        PairFlow.attempt(
            PairFlow.candidate(),
            { key -> Enrol("https://pairing.example", OkHttpClient()).enrol(c, key, "test", "15", "0.1.2") },
            EncryptedFileKeyStorage(ctx), DeviceStore.records(ctx),
        )
    }
    AppPrefs.prefs(ctx).edit().putBoolean(AppPrefs.CONSENT, consent).commit()
    assertTrue(result.toString(), result is EnrolResult.Ok)
    return result as EnrolResult.Ok
}
