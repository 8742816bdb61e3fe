/*
 * Checks the tunnel's pure rules without any socket: backoff arithmetic, the state transition
 * table, the network-switch decision, gateway host filtering and rotation, and how a welcome JSON
 * is read, defaults included.
 */
package ma.dawud.connect.tunnel

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TunnelRulesTest {
    @Test
    fun backoffGrowsWithinItsBoundsAndResets() {
        // A lambda returning 1.0 is the top of the random range: each step triples, from 3000 to
        // 9000 to 27000, and is then capped at 60000; reset starts again at 3000.
        val top = Backoff { 1.0 }
        assertEquals(listOf(3000L, 9000L, 27000L, 60000L, 60000L), List(5) { top.next() })
        top.reset()
        assertEquals(3000L, top.next())
        // At 0.0 the first step is 1000, so the first delay spans 1000 to 3000 ms. A clean close
        // at the top value gives 23000.
        assertEquals(1000L, Backoff { 0.0 }.next())
        assertEquals(23000L, Backoff { 1.0 }.next(cleanClose = true))
        // resumeDelay spans 5000 to 30000 ms across the random range.
        assertEquals(5000L, resumeDelay { 0.0 })
        assertEquals(30000L, resumeDelay { 1.0 })
    }

    @Test
    fun transitionsFollowTheTable() {
        assertTrue(canTransition(ConnState.IDLE, ConnState.CONNECTING))
        // A repeated CONNECTING is allowed but a repeated UP is not. REVOKED cannot go back to
        // CONNECTING, while every other state can reach STOPPED and STOPPED can return to IDLE.
        assertTrue(canTransition(ConnState.CONNECTING, ConnState.CONNECTING))
        assertFalse(canTransition(ConnState.UP, ConnState.UP))
        assertFalse(canTransition(ConnState.REVOKED, ConnState.CONNECTING))
        assertFalse(canTransition(ConnState.UP, ConnState.IDLE))
        assertTrue(canTransition(ConnState.STOPPED, ConnState.IDLE))
        ConnState.values().filter { it != ConnState.STOPPED }.forEach { assertTrue(canTransition(it, ConnState.STOPPED)) }
    }

    @Test
    fun networkSwitchProbesRedialsOrHolds() {
        // From UP, the flags true/false/false give a probe. A true second flag or a false first
        // flag redials at once, a true third flag does nothing, and SLEEPING does nothing.
        assertEquals(NetworkSwitch.Action.PROBE, NetworkSwitch.decide(ConnState.UP, true, false, false))
        assertEquals(NetworkSwitch.Action.REDIAL_NOW, NetworkSwitch.decide(ConnState.UP, true, true, false))
        assertEquals(NetworkSwitch.Action.REDIAL_NOW, NetworkSwitch.decide(ConnState.UP, false, false, false))
        assertEquals(NetworkSwitch.Action.REDIAL_NOW, NetworkSwitch.decide(ConnState.OFFLINE, false, false, false))
        assertEquals(NetworkSwitch.Action.NOTHING, NetworkSwitch.decide(ConnState.UP, true, true, true))
        assertEquals(NetworkSwitch.Action.NOTHING, NetworkSwitch.decide(ConnState.SLEEPING, true, true, false))
    }

    @Test
    fun gatewayHostsRotateOverConfiguredThenLearnedNames() {
        // Names are trimmed, lower-cased and deduplicated in first-seen order. Only tunnel.example
        // and its subdomains are kept, and a label that starts with '-' is dropped.
        assertEquals(listOf("a.tunnel.example", "tunnel.example"),
            GatewayHosts.accept(listOf(" A.Tunnel.Example ", "tunnel.example", "a.tunnel.example", "evil.example", "x.tunnel.example.evil", "-b.tunnel.example")))
        val cfg = TunnelConfig(listOf("gateway.example"), "/ws", "d", "1", "15", learnedHosts = { listOf("gateway.example", "b.tunnel.example", "bad host") })
        // Configured hosts come first, followed by learned hosts that are not already present and
        // that pass the same filter.
        assertEquals(listOf("gateway.example", "b.tunnel.example"), cfg.allHosts())
        // url(i) wraps around the host list: index 2 of two hosts comes back to the first.
        assertEquals(listOf("wss://gateway.example/ws", "wss://b.tunnel.example/ws", "wss://gateway.example/ws"), (0..2).map { cfg.url(it) })
        // If the learned-hosts source throws, only the configured list is used.
        assertEquals(listOf("gateway.example"), cfg.copy(learnedHosts = { error("prefs") }).allHosts())
        // An override replaces the rotated URL at every index.
        assertEquals("ws://x", cfg.copy(urlOverride = "ws://x").url(5))
        assertEquals(12_500L, cfg.tickMs)
    }

    @Test
    fun welcomeReadsLinesHostsAndDefaults() {
        val w = Welcome.from(JSONObject("""{"lines":[{"label":"L1"},{"slot":2},null,"L4"],"gatewayHosts":["x.tunnel.example","evil.example"],"latestVersion":"0.2.0"}"""))
        // A line object yields its label, or else its slot number as text. A null becomes "" and a
        // plain string is kept.
        assertEquals(listOf("L1", "2", "", "L4"), w.lines)
        // Gateway hosts pass the same filter as GatewayHosts.accept.
        assertEquals(listOf("x.tunnel.example"), w.gatewayHosts)
        assertEquals("0.2.0", w.latestVersion)
        val empty = Welcome.from(JSONObject())
        // An empty object gives a 20 s heartbeat, no hosts, no session and no lines.
        assertEquals(20, empty.heartbeatSec)
        assertNull(empty.gatewayHosts)
        assertNull(empty.sessionId)
        assertEquals(emptyList<String>(), empty.lines)
    }
}
