/*
 * Checks the lifecycle of a consented but unpaired ConnectService. It is marked running once
 * created, returns START_STICKY, and posts a foreground notification. It stops itself after
 * main-looper work runs, and running is cleared on destroy.
 */
package ma.dawud.connect.service

import android.app.Service
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import ma.dawud.connect.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectServiceTest {
    @Test
    fun consentedUnpairedServiceGoesToForegroundThenStops() {
        AppPrefs.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean(AppPrefs.CONSENT, true).commit()
        val controller = Robolectric.buildService(ConnectService::class.java).create()
        assertTrue(ConnectService.running)
        // A null intent is what Android passes when it restarts a sticky service.
        val result = controller.get().onStartCommand(null, 0, 1)
        val shadow = shadowOf(controller.get())
        assertEquals(Service.START_STICKY, result)
        assertNotNull(shadow.lastForegroundNotification)
        // The self-stop happens only after queued main-looper work has run, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadow.isStoppedBySelf)
        controller.destroy()
        assertFalse(ConnectService.running)
    }
}
