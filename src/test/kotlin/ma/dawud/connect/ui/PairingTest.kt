/*
 * Pairs the phone with a stub hub through PairActivity, both by typed code and by link, and checks
 * what a successful pairing leaves behind and how each refusal is shown. Each test starts a fresh
 * stub via hub(). Codes come from StubServer.hub.newCode, and pairWithHub enrolls the phone
 * directly when a test needs an earlier pairing. Most checks wait with waitUntil instead of
 * asserting straight after the click.
 */
package ma.dawud.connect.ui

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ma.dawud.connect.R
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.pairWithHub
import ma.dawud.connect.service.ConnectService
import ma.dawud.connect.service.DeviceStore
import ma.dawud.connect.stubs.HubStub
import ma.dawud.connect.stubs.StubServer
import ma.dawud.connect.waitUntil
import ma.dawud.connect.wire.EncryptedFileKeyStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun hub() = StubServer.start()

    /**
     * Types the code and presses submit, as a user would.
     */
    private fun submit(activity: PairActivity, code: String) {
        activity.findViewById<EditText>(R.id.codeInput).setText(code)
        activity.findViewById<Button>(R.id.submit).performClick()
    }

    private fun assertPaired(activity: PairActivity) {
        // The activity finishes only once pairing is done, so the stored key and prefs are checked
        // only after that point.
        waitUntil { activity.isFinishing }
        assertNotNull(EncryptedFileKeyStorage(app).read())
        val device = DeviceStore.prefs(app)
        assertEquals("dev-1", device.getString("deviceId", null))
        assertEquals(HubStub.HUB_ID, device.getString("hubId", null))
        assertEquals("robolectric", device.getString("label", null))
        // A successful pairing must clear any earlier revoked flag.
        assertTrue(!AppPrefs.prefs(app).getBoolean(AppPrefs.REVOKED, false))
        // The connection service starts and the user moves on to MainActivity.
        assertEquals(ConnectService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun typedCodeInLowerCaseWithHyphenPairs() {
        // Revoked is set beforehand so that assertPaired shows pairing clears it.
        AppPrefs.prefs(app).edit().putBoolean(AppPrefs.REVOKED, true).commit()
        val code = StubServer.hub.newCode().lowercase()
        val activity = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        // Lower case with a hyphen after four characters must still be accepted.
        submit(activity, code.substring(0, 4) + "-" + code.substring(4))
        assertPaired(activity)
    }

    @Test
    fun pairLinkPairsByItself() {
        // A code in the link's query string pairs the phone with no typing.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dawud-connect://pair?code=" + StubServer.hub.newCode()))
        assertPaired(Robolectric.buildActivity(PairActivity::class.java, link).setup().get())
    }

    @Test
    fun eachRefusalShowsItsMessageAndLetsTheUserTryAgain() {
        val activity = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.status)
        // Submits one code and waits until its message is shown and the button is enabled again
        // for the next try.
        fun attempt(code: String, message: Int) {
            submit(activity, code)
            waitUntil { status.text.toString() == app.getString(message) && activity.findViewById<Button>(R.id.submit).isEnabled }
        }
        attempt("ABC", R.string.pair_invalid)
        attempt("ZZZZZZZZ", R.string.pair_invalid)
        // A negative ttlMs makes the code already expired.
        attempt(StubServer.hub.newCode(ttlMs = -1), R.string.pair_expired)
        val used = StubServer.hub.newCode()
        // Uses the code once, then clears the local device so the next attempt reaches the hub as
        // a fresh phone and is refused as used.
        pairWithHub(app, used)
        DeviceStore.clear(app)
        attempt(used, R.string.pair_used)
        attempt("ZZZZZZZZ", R.string.pair_invalid)
        // After the earlier failures, the same invalid code is now answered as rate limited.
        attempt("ZZZZZZZZ", R.string.pair_rate_limited)
        // No refusal starts the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun anEnrolledPhoneIsAskedFirstAndCancelChangesNothing() {
        // A phone that is already enrolled gets a confirmation dialog before the new code is used.
        pairWithHub(app)
        val activity = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        submit(activity, StubServer.hub.newCode())
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { activity.findViewById<Button>(R.id.submit).isEnabled }
        // Cancel keeps the original device id.
        assertEquals("dev-1", DeviceStore.deviceId(app))
        submit(activity, "ABC")
        // Read without waiting: the invalid message is already shown when the click returns.
        assertEquals(app.getString(R.string.pair_invalid), activity.findViewById<TextView>(R.id.status).text)
    }
}
