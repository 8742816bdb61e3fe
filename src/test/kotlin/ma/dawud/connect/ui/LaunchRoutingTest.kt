/*
 * Opens MainActivity on a clean install and expects it to hand over to PortalActivity.
 */
package ma.dawud.connect.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LaunchRoutingTest {
    @Test
    fun freshInstallOpensThePortal() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work posted to the main looper during setup, so the hand-over has happened
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PortalActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
