/*
 * Drives the real screens in Robolectric: MainActivity routing and its status view, the consent
 * notice, the battery guide, and the update button fed by UpdateWorker. The app prefs, the
 * PowerManager shadow and ConnectService.ui carry state between a test's steps. The shadow queues
 * of started activities and services are read one entry at a time, so each check consumes what it
 * reads.
 */
package ma.dawud.connect.ui

import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import java.time.Duration
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import ma.dawud.connect.R
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.pairWithHub
import ma.dawud.connect.service.ConnectService
import ma.dawud.connect.stubs.StubServer
import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.update.UpdateWorker
import ma.dawud.connect.waitUntil
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPrefs.prefs(app)

    /**
     * Marks the app as exempt from battery optimization in the PowerManager shadow, which the
     * battery step looks at.
     */
    private fun exempt() = shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    /**
     * EXTRA_STATUS asks MainActivity for the status screen instead of its default routing.
     */
    private fun main(status: Boolean = false) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_STATUS, status)).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)

    /** Where MainActivity sends the user, or null when it stays and shows its line. */
    private fun routed(status: Boolean = false): String? {
        val m = main(status)
        waitUntil { m.isFinishing || m.text(R.id.stateText).text.isNotEmpty() }
        // Takes the next started activity off the queue and keeps only the class's simple name.
        return shadowOf(m).nextStartedActivity?.component?.shortClassName?.substringAfterLast('.')
    }

    /**
     * Pops the next started service, so each call sees only services started since the previous
     * call.
     */
    private fun serviceStarted() = shadowOf(app).nextStartedService?.component?.className == ConnectService::class.java.name

    @Test
    fun mainRoutesByConsentBatteryRevocationAndPairing() {
        prefs.edit().putBoolean(AppPrefs.CONSENT, true).commit()
        // Consent alone is not enough: without the exemption, the battery guide opens.
        assertEquals("BatteryGuideActivity", routed())
        exempt()
        // Consented, exempt and unpaired: MainActivity stays and reports not_paired.
        assertNull(routed())
        assertEquals(app.getString(R.string.not_paired), main().text(R.id.stateText).text.toString())
        // Pairing with consent off sends the user back to the consent screen.
        pairWithHub(app, consent = false)
        assertEquals("ConsentActivity", routed())
        prefs.edit().putBoolean(AppPrefs.CONSENT, true).putBoolean(AppPrefs.REVOKED, true).commit()
        // A revoked phone stays on the main screen and must not start the service.
        assertNull(routed())
        assertTrue(!serviceStarted())
        prefs.edit().putBoolean(AppPrefs.REVOKED, false).commit()
        // A healthy paired phone starts the service and, without the status flag, moves on to the
        // portal. With the flag it stays, and still starts the service.
        assertEquals("PortalActivity", routed())
        assertTrue(serviceStarted())
        assertNull(routed(status = true))
        assertTrue(serviceStarted())
    }

    @Test
    fun consentShowsTheNoticeAndAcceptOpensMain() {
        val consent = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()
        val accept = consent.findViewById<Button>(R.id.acceptButton)
        // Accept stays disabled until the notice has loaded.
        waitUntil { accept.isEnabled }
        assertTrue(consent.findViewById<TextView>(R.id.licenseText).text.startsWith("Dawud Connect"))
        accept.performClick()
        waitUntil { consent.isFinishing }
        // Accepting stores consent and opens MainActivity.
        assertTrue(prefs.getBoolean(AppPrefs.CONSENT, false))
        assertEquals(MainActivity::class.java.name, shadowOf(consent).nextStartedActivity.component?.className)
    }

    @Test
    fun batteryGuideListsBrandStepsAsksAndMovesOnOnceExempt() {
        // The manufacturer decides which brand steps are listed.
        ShadowBuild.setManufacturer("samsung")
        val guide = Robolectric.buildActivity(BatteryGuideActivity::class.java).setup().get()
        // Each step adds three views to the container.
        assertEquals(BrandGuide.stepsFor("samsung").size * 3, guide.findViewById<LinearLayout>(R.id.stepsContainer).childCount)
        guide.findViewById<Button>(R.id.allowButton).performClick()
        // The allow button asks the system to exempt the app.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(guide).nextStartedActivity.action)
        // From here on, starting an activity that has no resolver fails, so the next click shows
        // open_failed.
        shadowOf(app).checkActivities(true)
        guide.findViewById<Button>(R.id.allowButton).performClick()
        assertEquals(app.getString(R.string.open_failed), ShadowToast.getTextOfLatestToast())
        exempt()
        // EXTRA_HELP keeps the guide open with the allow button hidden, even when the app is
        // already exempt.
        val help = Robolectric.buildActivity(BatteryGuideActivity::class.java, Intent().putExtra(BatteryGuideActivity.EXTRA_HELP, true)).setup().get()
        assertEquals(View.GONE, help.findViewById<Button>(R.id.allowButton).visibility)
        assertTrue(!help.isFinishing)
        // Without it, an exempt phone skips the guide and goes to MainActivity.
        val done = Robolectric.buildActivity(BatteryGuideActivity::class.java).setup().get()
        assertTrue(done.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(done).nextStartedActivity.component?.className)
    }

    @Test
    fun statusScreenShowsTheStateDataWarningButtonsAndAsksNotificationsOnce() {
        pairWithHub(app)
        exempt()
        // 210 MiB counted for today, enough to show the data warning.
        AppPrefs.counter(app).add(210L * 1024 * 1024, 0)
        val m = main(status = true)
        waitUntil { m.text(R.id.stateText).text.isNotEmpty() }
        val lines = mapOf(
            ConnState.UP to app.getString(R.string.state_connected, "L1, L2"), ConnState.CONNECTING to app.getString(R.string.state_offline),
            ConnState.SLEEPING to app.getString(R.string.state_standby), ConnState.CLOCK_WRONG to app.getString(R.string.state_clock_wrong),
            ConnState.OLD to app.getString(R.string.state_update_required), ConnState.REVOKED to app.getString(R.string.state_revoked),
        )
        for ((state, line) in lines) {
            // Each state is pushed through ConnectService.ui with the test as owner, then the
            // lines are set. The status text must follow: CONNECTING is shown as offline, and UP
            // lists the lines.
            ConnectService.ui.setState(this, state)
            ConnectService.ui.write(this) { ConnectService.ui.lines.value = listOf("L1", "L2") }
            waitUntil { m.text(R.id.stateText).text.toString() == line }
        }
        assertEquals(View.VISIBLE, m.findViewById<Button>(R.id.pairButton).visibility)
        // Releases the state that this test wrote as owner.
        ConnectService.ui.resetIfOwner(this)
        // 210 MiB is shown as "210,0".
        assertEquals(app.getString(R.string.data_today, "210,0"), m.text(R.id.dataText).text.toString())
        assertEquals(View.VISIBLE, m.text(R.id.dataWarn).visibility)
        // The status screen asks for notification permission the first time it is shown.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(m).lastRequestedPermission?.requestedPermissions?.single())
        m.findViewById<Button>(R.id.helpButton).performClick()
        // Help opens the battery guide in help mode.
        assertTrue(shadowOf(m).nextStartedActivity.getBooleanExtra(BatteryGuideActivity.EXTRA_HELP, false))
        m.findViewById<Button>(R.id.pairButton).performClick()
        assertEquals(PairActivity::class.java.name, shadowOf(m).nextStartedActivity.component?.className)
        // A second status screen does not ask again.
        val again = main(status = true)
        waitUntil { again.text(R.id.stateText).text.isNotEmpty() }
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun aNewerTrustedReleaseShowsTheUpdateButtonWhichOpensIt() {
        pairWithHub(app)
        exempt()
        fun offer(version: String, apk: String): MainActivity {
            // The stub serves this version JSON to the worker.
            StubServer.update.versionJson = """{"version":"$version","apkUrl":"$apk","sha256":"ab"}"""
            // Runs one update check to completion before the screen opens.
            runBlocking { TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork() }
            val m = main(status = true)
            waitUntil { m.text(R.id.stateText).text.isNotEmpty() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the next refresh, now that the screen is known
            Thread.sleep(300)
            // Waits for the data line, so the refresh has drawn the screen before the button is
            // read.
            return m.also { waitUntil { it.text(R.id.dataText).text.isNotEmpty() } }
        }
        // No button appears for an offer that is not newer or whose link is untrusted.
        assertEquals(View.GONE, offer("0.1.2", "https://vendor.example/a.apk").findViewById<Button>(R.id.updateButton).visibility)
        assertEquals(View.GONE, offer("0.3.0", "https://evil.example/a.apk").findViewById<Button>(R.id.updateButton).visibility)
        // A newer release on a trusted subdomain shows the button, and clicking it opens the APK
        // link with ACTION_VIEW.
        val m = offer("0.3.0", "https://dl.vendor.example/a.apk")
        val button = m.findViewById<Button>(R.id.updateButton)
        waitUntil { button.visibility == View.VISIBLE }
        button.performClick()
        waitUntil { shadowOf(m).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("https://dl.vendor.example/a.apk", shadowOf(m).nextStartedActivity.dataString)
    }
}
