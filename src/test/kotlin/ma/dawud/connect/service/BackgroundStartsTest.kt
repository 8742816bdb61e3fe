/*
 * Drives GuardWorker, RetryReceiver and BootReceiver against the pairing prefs and the service
 * state, and records which service start each one issues and whether the retry alarm stays set.
 * While unpaired, nothing starts. Once paired, a stopped service gets a plain start, and a created
 * service that is CONNECTING gets a KICK action. In UP, nothing starts and the alarm is cleared. A
 * revoked pairing or withdrawn consent stops further starts.
 */
package ma.dawud.connect.service

import android.app.AlarmManager
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.pairWithHub
import ma.dawud.connect.tunnel.ConnState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundStartsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The action of the service start this job made, "" for a plain start, null for none. */
    private fun started(): String? = shadowOf(app).nextStartedService?.let { it.action.orEmpty() }

    /**
     * Runs GuardWorker synchronously; the worker must report success whatever it decides.
     */
    private fun guard() = assertEquals(ListenableWorker.Result.success(),
        TestWorkerBuilder.from(app, GuardWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork())

    private fun retry() {
        // Runs the receiver's work on the calling thread, so any start is visible as soon as
        // onReceive returns.
        RetryReceiver.runner = { it.run() }
        RetryReceiver().onReceive(app, Intent(app, RetryReceiver::class.java))
    }

    @Test
    fun guardAndRetryStartAStoppedServiceKickADownOneAndOtherwiseRest() {
        guard()
        // An armed alarm with nothing paired: the retry starts nothing and leaves no alarm behind.
        RetryAlarm.arm(app)
        retry()
        assertNull(started())
        assertNull(alarms.peekNextScheduledAlarm())

        pairWithHub(app)
        guard()
        assertEquals("", started())
        retry()
        assertEquals("", started())
        // After a plain start, the retry arms the alarm again.
        assertNotNull(alarms.peekNextScheduledAlarm())

        // Creating the service makes it count as running, so guard and retry switch from a plain
        // start to the KICK action.
        val service = Robolectric.buildService(ConnectService::class.java).create()
        ConnectService.ui.setState(this, ConnState.CONNECTING)
        guard()
        assertEquals("ma.dawud.connect.action.KICK", started())
        retry()
        assertEquals("ma.dawud.connect.action.KICK", started())
        // Once UP, neither job starts anything, and the retry clears the alarm.
        ConnectService.ui.setState(this, ConnState.UP)
        guard()
        retry()
        assertNull(started())
        assertNull(alarms.peekNextScheduledAlarm())
        service.destroy()

        // commit writes synchronously, so the next guard run already sees the revoked flag.
        AppPrefs.prefs(app).edit().putBoolean(AppPrefs.REVOKED, true).commit()
        guard()
        assertNull(started())
    }

    @Test
    fun bootAndUpdateStartTheServiceOnlyWhenStartPolicySaysSo() {
        // Only boot-completed and package-replaced broadcasts may start the service. Screen-on
        // never does, and consent set to false blocks both.
        fun boot(action: String) = BootReceiver().onReceive(app, Intent(action))
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertNull(started())
        pairWithHub(app)
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals("", started())
        boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals("", started())
        boot(Intent.ACTION_SCREEN_ON)
        assertNull(started())
        AppPrefs.prefs(app).edit().putBoolean(AppPrefs.CONSENT, false).commit()
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertNull(started())
    }
}
