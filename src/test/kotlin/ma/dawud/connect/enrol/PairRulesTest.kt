package ma.dawud.connect.enrol

import kotlinx.coroutines.runBlocking
import ma.dawud.connect.wire.DeviceKey
import ma.dawud.connect.wire.InMemoryKeyStorage
import ma.dawud.connect.wire.KeyStorage
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PairRulesTest {
    private val key = DeviceKey(InMemoryKeyStorage(null)).ensure()

    @Test
    fun enrolMapsEachAnswerAndKeepsMalformedCodesOffTheNetwork() {
        MockWebServer().use { server ->
            val enrol = Enrol("http://127.0.0.1:${server.port}", OkHttpClient())
            fun answer(r: MockResponse) = runBlocking {
                server.enqueue(r)
                enrol.enrol("abcd-1234", key, "p", "15", "0.1.2")
            }
            fun status(code: Int) = answer(MockResponse().setResponseCode(code))
            assertEquals(EnrolResult.Invalid, status(400))
            assertEquals(EnrolResult.Invalid, status(404))
            assertEquals(EnrolResult.Used, status(409))
            assertEquals(EnrolResult.Expired, status(410))
            assertEquals(EnrolResult.RateLimited, status(429))
            assertEquals(EnrolResult.Failed("status 500"), status(500))
            assertEquals(EnrolResult.Failed("bad response"), answer(MockResponse().setBody("""{"deviceId":"d"}""")))
            assertEquals(EnrolResult.Ok("d", "h", null), answer(MockResponse().setBody("""{"deviceId":"d","hubId":"h"}""")))
            assertTrue(answer(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) is EnrolResult.Failed)
            val sent = server.takeRequest().body.readUtf8()
            assertTrue(sent, sent.contains("\"code\":\"ABCD1234\"") && sent.contains(key.publicKeyB64.replace("/", "\\/")))
            val before = server.requestCount
            assertEquals(EnrolResult.Invalid, runBlocking { enrol.enrol("ABC-12", key, "p", "15", "0.1.2") })
            assertEquals(before, server.requestCount)
        }
    }

    @Test
    fun codesNormaliseFormatAndComeFromPairLinks() {
        assertEquals("AB1C0D12", normalizeCode(" ab-lc Od-12 "))
        assertNull(normalizeCode("ABCD123"))
        assertNull(normalizeCode("ABCD123U"))
        assertEquals("ABCD-1234", formatCode("abcd1234"))
        assertNull(formatCode("abc"))
        assertEquals("ABCD1234", parseDeepLink("DAWUD-CONNECT://PAIR?x=1&code=abcd-1234"))
        assertEquals("ABCD1234", parseDeepLink("dawud-connect://pair?code=abcd%2D1234"))
        assertNull(parseDeepLink("dawud-connect://device?code=ABCD1234"))
        assertNull(parseDeepLink("https://pair?code=ABCD1234"))
        assertNull(parseDeepLink("dawud-connect://pair?xcode=ABCD1234"))
        assertNull(parseDeepLink("dawud-connect://pair?code=ABC"))
        assertNull(parseDeepLink("dawud-connect://pair"))
    }

    private class Records(val fail: Boolean) : DeviceRecords {
        var saved: EnrolResult.Ok? = null
        override fun save(r: EnrolResult.Ok) { if (fail) error("disk full"); saved = r }
    }

    private class BrokenWrites : KeyStorage {
        override fun read(): ByteArray? = null
        override fun write(data: ByteArray) = error("no space")
        override fun delete() {}
    }

    @Test
    fun pairFlowWritesBothStoresOrNeither() = runBlocking {
        val ok = EnrolResult.Ok("d", "h", null)
        val old = ByteArray(32) { 7 }
        val keys = InMemoryKeyStorage(old)
        val records = Records(fail = false)
        assertEquals(EnrolResult.Used, PairFlow.attempt(PairFlow.candidate(), { EnrolResult.Used }, keys, records))
        assertTrue(PairFlow.attempt(PairFlow.candidate(), { error("offline") }, keys, records) is EnrolResult.Failed)
        assertArrayEquals(old, keys.read())
        assertNull(records.saved)

        assertTrue(PairFlow.attempt(PairFlow.candidate(), { ok }, keys, Records(fail = true)) is EnrolResult.Failed)
        assertArrayEquals(old, keys.read())
        val empty = InMemoryKeyStorage(null)
        PairFlow.attempt(PairFlow.candidate(), { ok }, empty, Records(fail = true))
        assertNull(empty.read())

        val failed = PairFlow.attempt(PairFlow.candidate(), { ok }, BrokenWrites(), records)
        assertTrue(failed.toString(), (failed as EnrolResult.Failed).message.startsWith("key not saved"))
        assertNull(records.saved)

        val candidate = PairFlow.candidate()
        assertEquals(ok, PairFlow.attempt(candidate, { ok }, keys, records))
        assertEquals(candidate.key.publicKeyB64, DeviceKey(keys).ensure().publicKeyB64)
        assertEquals(ok, records.saved)
    }

    @Test
    fun pairGateLetsOneAttemptFlyAndReopensAfterAFailure() {
        val gate = PairGate()
        assertTrue(gate.tryBegin())
        assertFalse(gate.tryBegin())
        gate.end(false)
        assertTrue(gate.tryBegin())
        gate.end(true)
        assertFalse(gate.tryBegin())
        assertTrue(PairGate.shouldAutoStart(true, "ABCD1234", false))
        assertFalse(PairGate.shouldAutoStart(false, "ABCD1234", false))
        assertFalse(PairGate.shouldAutoStart(true, "ABCD1234", true))
        assertFalse(PairGate.shouldAutoStart(true, null, false))
    }
}
