/*
 * Pure-logic tests driven by a hand-moved clock held in now. DropNotifier decides when a drop
 * alert is due. DropTracker applies that decision through show and clear callbacks, using the down
 * time kept by UiBridge. DownWatch arms and cancels on state changes, and WakePolicy maps state,
 * lines and down time to HOLD or RELEASE.
 */
package ma.dawud.connect.service

import ma.dawud.connect.service.DropNotifier.Decision
import ma.dawud.connect.tunnel.ConnState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceRulesTest {
    /**
     * The shared clock read by the UiBridge, DropTracker and DownWatch lambdas. JUnit builds a
     * fresh instance per test, so each test starts at 1_000.
     */
    private var now = 1_000L

    @Test
    fun dropNotifierWaitsThreeMinutesAndRelinksAtOnce() {
        // The limit is 180_000 ms: down since 1_000, nothing is due at 180_999 and the internet
        // alert is due at 181_000. A true third argument suppresses the alert. relink returns
        // NOTIFY_RELINK even with no down time. msUntilDue gives 1_000 + 180_000 - 61_000 =
        // 120_000, is 0 once past due, and is null when not down.
        assertEquals(Decision.NOTHING, DropNotifier.decide(1_000, 180_999, false))
        assertEquals(Decision.NOTIFY_INTERNET, DropNotifier.decide(1_000, 181_000, false))
        assertEquals(Decision.NOTHING, DropNotifier.decide(1_000, 999_999, true))
        assertEquals(Decision.NOTIFY_RELINK, DropNotifier.decide(null, 0, false, relink = true))
        assertEquals(Decision.NOTHING, DropNotifier.decide(null, 999_999, false))
        assertEquals(120_000L, DropNotifier.msUntilDue(1_000, 61_000))
        assertEquals(0L, DropNotifier.msUntilDue(1_000, 999_999))
        assertNull(DropNotifier.msUntilDue(null, 0))
        assertFalse(DropNotifier.countsAsDrop(ConnState.SLEEPING))
    }

    @Test
    fun dropTrackerShowsOnceClearsOnUpAndRelinksOnce() {
        val ui = UiBridge { now }
        val shown = ArrayList<Decision>()
        var cleared = 0
        val tracker = DropTracker(ui, { now }, { shown += it }, { cleared++ })
        // UP then OFFLINE starts the down time at now. 179_999 ms later, msUntilDue reports 1 ms;
        // one more millisecond and check shows the alert.
        ui.setState(this, ConnState.UP)
        ui.setState(this, ConnState.OFFLINE)
        now += 179_999
        tracker.check(ConnState.OFFLINE, false)
        assertEquals(1L, tracker.msUntilDue(ConnState.OFFLINE))
        now += 1
        tracker.check(ConnState.OFFLINE, false)
        // CONNECTING still counts as down, but the alert is shown only once, and afterwards
        // nothing more is due.
        tracker.check(ConnState.CONNECTING, false)
        assertEquals(listOf(Decision.NOTIFY_INTERNET), shown)
        assertNull(tracker.msUntilDue(ConnState.OFFLINE))
        // The first UP clears the alert; a repeated UP does not clear again.
        tracker.check(ConnState.UP, false)
        tracker.check(ConnState.UP, false)
        assertEquals(1, cleared)
        // Two REVOKED checks with relink set add a single relink alert.
        tracker.check(ConnState.REVOKED, true)
        tracker.check(ConnState.REVOKED, true)
        assertEquals(listOf(Decision.NOTIFY_INTERNET, Decision.NOTIFY_RELINK), shown)
        assertNull(tracker.msUntilDue(ConnState.SLEEPING))
    }

    @Test
    fun downWatchArmsOnEnteringDownAndCancelsWhenSettled() {
        val calls = ArrayList<String>()
        val watch = DownWatch({ now }, { calls += "arm" }, { calls += "cancel" })
        // The clock moves 10 ms after each state. UP was left when SLEEPING arrived at 1_040, and
        // the clock ends at 1_070, hence 30 ms.
        listOf(ConnState.CONNECTING, ConnState.OFFLINE, ConnState.UP, ConnState.UP, ConnState.SLEEPING, ConnState.OLD, ConnState.REVOKED)
            .forEach { watch.onState(it); now += 10 }
        assertEquals(listOf("arm", "cancel", "arm", "cancel"), calls)
        assertEquals(30L, watch.msSinceLeftUp())
    }

    @Test
    fun wakePolicyHoldsWhileUpWithLinesOrBrieflyDown() {
        // While UP, the lock is held only with lines. While OFFLINE, it is held below 900_000 ms
        // of down time and released at 900_000. CONNECTING with no down time, and IDLE, release
        // it.
        assertEquals(WakePolicy.Action.HOLD, WakePolicy.decide(ConnState.UP, listOf("L"), null))
        assertEquals(WakePolicy.Action.RELEASE, WakePolicy.decide(ConnState.UP, emptyList(), null))
        assertEquals(WakePolicy.Action.HOLD, WakePolicy.decide(ConnState.OFFLINE, emptyList(), 899_999))
        assertEquals(WakePolicy.Action.RELEASE, WakePolicy.decide(ConnState.OFFLINE, emptyList(), 900_000))
        assertEquals(WakePolicy.Action.RELEASE, WakePolicy.decide(ConnState.CONNECTING, emptyList(), null))
        assertEquals(WakePolicy.Action.RELEASE, WakePolicy.decide(ConnState.IDLE, listOf("L"), 0))
    }

    @Test
    fun uiBridgeTimesUpAndDownAndOnlyItsOwnerResets() {
        val ui = UiBridge { now }
        val a = Any()
        val b = Any()
        // A fresh bridge counts as down from its construction time.
        assertEquals(1_000L, ui.downSince.value)
        // A repeated UP keeps the first upSince and down time is null while up. Going from OFFLINE
        // to CONNECTING keeps the down start at 4_000.
        now = 2_000; ui.setState(a, ConnState.UP)
        now = 3_000; ui.setState(a, ConnState.UP)
        assertEquals(2_000L, ui.upSince.value)
        assertNull(ui.downSince.value)
        now = 4_000; ui.setState(b, ConnState.OFFLINE)
        now = 5_000; ui.setState(b, ConnState.CONNECTING)
        assertEquals(4_000L, ui.downSince.value)
        // Writing as b makes b the owner. resetIfOwner works only for that owner and only once,
        // returning state to IDLE and lines to empty.
        ui.write(b) { ui.lines.value = listOf("L") }
        assertFalse(ui.resetIfOwner(a))
        assertTrue(ui.resetIfOwner(b))
        assertFalse(ui.resetIfOwner(b))
        assertEquals(ConnState.IDLE, ui.state.value)
        assertEquals(emptyList<String>(), ui.lines.value)
    }
}
