package ma.dawud.connect.data

import ma.dawud.connect.telemetry.Egress
import ma.dawud.connect.telemetry.parseOrg
import ma.dawud.connect.telemetry.telemetryJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun bytesDeltaCountsSteppedAndResetCounters() {
        val d = BytesDelta()
        assertEquals(10L to 5L, d.next(10, 5))
        assertEquals(0L to 7L, d.next(10, 12))
        assertEquals(3L to 2L, d.next(3, 14))
    }

    @Test
    fun dataCounterRollsOverAtCasablancaMidnight() {
        var now = 1_718_146_740_000L // 2024-06-11 23:59 in Casablanca (UTC+1)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0)
        val counter = DataCounter(prefs, now = { now })
        counter.add(100, 50)
        counter.add(-5, 10)
        assertEquals(160L, counter.today())
        now += 60_000
        assertEquals(0L, counter.today())
        counter.add(1, 0)
        assertEquals(1L, counter.today())
        counter.add(200L * 1024 * 1024, 0)
        assertTrue(counter.overWarn())
        assertFalse(DataCounter(prefs, now = { now + 86_400_000 }).overWarn())
    }

    @Test
    fun telemetrySuspectsAVpnOutsideMoroccoAndNamesCarriers() {
        assertEquals("AS6713" to "Maroc Telecom", parseOrg("as6713 Anything"))
        assertEquals("AS15169" to "Google LLC", parseOrg("AS15169 Google LLC"))
        assertEquals(null to "Some ISP", parseOrg("Some ISP"))
        assertEquals(null to null, parseOrg(""))
        val ma = Egress("1.2.3.4", "MA", null, "AS36884", "inwi")
        val home = telemetryJson("0.1.2", "15", "wifi", 80, 1, 2, ma, false)
        assertFalse(home.getBoolean("vpnSuspected"))
        assertEquals("1.2.3.4", home.getString("egressProbeIp"))
        assertTrue(home.isNull("egressCity"))
        assertTrue(telemetryJson("0.1.2", "15", "wifi", null, 1, 2, ma.copy(country = "FR"), false).getBoolean("vpnSuspected"))
        val none = telemetryJson("0.1.2", "15", "mobile", null, 1, 2, null, true)
        assertTrue(none.getBoolean("vpnSuspected"))
        assertFalse(none.has("batteryPct"))
    }
}
