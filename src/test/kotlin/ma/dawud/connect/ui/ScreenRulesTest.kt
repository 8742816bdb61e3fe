/*
 * Tests the small decision objects behind the screens and the service, each as a plain function of
 * its inputs. They cover launch routing, status lines and brand guides, the one-time notification
 * ask, start and guard policies, version and update-link rules, and the handling of unreadable
 * device data. Only NotificationAsk, UpdateStore and DeviceStore touch app state here, through the
 * Robolectric application.
 */
package ma.dawud.connect.ui

import android.Manifest
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStoreException
import javax.crypto.AEADBadTagException
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.service.DeviceStore
import ma.dawud.connect.service.GuardSchedule
import ma.dawud.connect.service.StartPolicy
import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.update.UpdateInfo
import ma.dawud.connect.update.UpdateStore
import ma.dawud.connect.update.cmpVersion
import ma.dawud.connect.update.isTrustedApkUrl
import ma.dawud.connect.wire.InMemoryKeyStorage
import ma.dawud.connect.wire.KeyStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchFlowDecidesInItsOrder() {
        // Arguments in order: consent given, battery exemption, revoked, paired, and whether the
        // status screen was asked for.
        fun go(consent: Boolean, battery: Boolean, revoked: Boolean, paired: Boolean, status: Boolean = false) =
            LaunchFlow.decide(consent, battery, revoked, paired, status)
        // Unpaired without a status request goes to the portal whatever the other flags are.
        // Otherwise consent is checked first, then battery, then revocation.
        assertEquals(Destination.PORTAL, go(false, false, false, false))
        assertEquals(Destination.PORTAL, go(true, true, true, false))
        assertEquals(Destination.CONSENT, go(false, true, true, false, status = true))
        assertEquals(Destination.CONSENT, go(false, true, false, true))
        assertEquals(Destination.BATTERY, go(true, false, true, true))
        // With consent and battery settled, a status request shows REVOKED, then UNPAIRED, then
        // MAIN. The same good state without a status request goes to the portal.
        assertEquals(Destination.REVOKED, go(true, true, true, true, status = true))
        assertEquals(Destination.UNPAIRED, go(true, true, false, false, status = true))
        assertEquals(Destination.MAIN, go(true, true, false, true, status = true))
        assertEquals(Destination.PORTAL, go(true, true, false, true))
    }

    @Test
    fun stateLinesAndBrandGuides() {
        // STOPPED reads as offline and OLD as update required.
        assertEquals(StateLine.OFFLINE, StateLines.lineFor(ConnState.STOPPED))
        assertEquals(StateLine.UPDATE_REQUIRED, StateLines.lineFor(ConnState.OLD))
        // Lines take precedence over the fallback list; with neither, the text is a dash.
        assertEquals("W", StateLines.linesText(emptyList(), listOf("W")))
        assertEquals("A, B", StateLines.linesText(listOf("A", "B"), listOf("W")))
        assertEquals("-", StateLines.linesText(emptyList(), emptyList()))
        // 1_572_864 bytes is 1.5 MiB, written with a comma as the decimal mark.
        assertEquals("1,5", StateLines.megabytes(1_572_864))
        // A blank portal setting falls back to PORTAL_FALLBACK.
        assertEquals(StateLines.PORTAL_FALLBACK, StateLines.portalUrl(" "))
        // Steps are chosen by the manufacturer name. Related names share the same titles, an
        // unknown name gets the generic list, and some steps carry an intent into a vendor
        // settings package.
        assertEquals("com.samsung.android.lool", BrandGuide.stepsFor("SAMSUNG")[1].settingsIntent?.component?.packageName)
        assertEquals(BrandGuide.stepsFor("Xiaomi").map { it.title }, BrandGuide.stepsFor("POCO").map { it.title })
        assertEquals(BrandGuide.generic().map { it.title }, BrandGuide.stepsFor("Fairphone").map { it.title })
        assertTrue(BrandGuide.stepsFor("HONOR").any { it.settingsIntent?.component?.packageName == "com.hihonor.systemmanager" })
    }

    @Test
    fun notificationsAreAskedOnceAndOnlyWhenNotGranted() {
        // The first call claims the single ask and the second finds it already used.
        assertTrue(NotificationAsk.consume(app))
        assertFalse(NotificationAsk.consume(app))
        AppPrefs.prefs(app).edit().clear().commit()
        // Clearing prefs would make the ask fresh again, but a granted permission still makes it
        // return false.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(NotificationAsk.consume(app))
    }

    @Test
    fun startAndGuardPolicies() {
        // Boot starts the service only while the last flag is false, and a null action never
        // starts it.
        assertTrue(StartPolicy.startOnBroadcast("android.intent.action.BOOT_COMPLETED", true, true, false))
        assertFalse(StartPolicy.startOnBroadcast("android.intent.action.BOOT_COMPLETED", true, true, true))
        assertFalse(StartPolicy.startOnBroadcast(null, true, true, false))
        // An unpaired phone gives NOT_PAIRED, a paired phone with the second flag false gives
        // CLEAR_DEVICE, and both flags true gives RUN.
        assertEquals(StartPolicy.Load.NOT_PAIRED, StartPolicy.onLoad(false, true))
        assertEquals(StartPolicy.Load.CLEAR_DEVICE, StartPolicy.onLoad(true, false))
        assertEquals(StartPolicy.Load.RUN, StartPolicy.onLoad(true, true))
        // Without the flag, the system does not restart the service.
        assertEquals(android.app.Service.START_NOT_STICKY, StartPolicy.startResult(false))
        // IDLE with the second flag false, SLEEPING, and a true last flag each give NONE. UP with
        // the first flag false gives START, and CLOCK_WRONG with it true gives KICK.
        assertEquals(GuardSchedule.Decision.NONE, GuardSchedule.decide(false, ConnState.IDLE, false, true, false))
        assertEquals(GuardSchedule.Decision.START, GuardSchedule.decide(false, ConnState.UP, true, true, false))
        assertEquals(GuardSchedule.Decision.KICK, GuardSchedule.decide(true, ConnState.CLOCK_WRONG, true, true, false))
        assertEquals(GuardSchedule.Decision.NONE, GuardSchedule.decide(true, ConnState.SLEEPING, true, true, false))
        assertEquals(GuardSchedule.Decision.NONE, GuardSchedule.decide(false, ConnState.OFFLINE, true, true, true))
    }

    @Test
    fun versionsAndTrustedApkLinks() {
        // A suffix after '-' is ignored and parts compare as numbers (10 beats 9). The shorter
        // "0.1" ranks below "0.1.2".
        assertEquals(0, cmpVersion("1.2.3-beta", "1.2.3"))
        assertEquals(1, cmpVersion("0.10.0", "0.9.9"))
        assertEquals(-1, cmpVersion("0.1", "0.1.2"))
        // Only https to vendor.example or one of its subdomains passes. A look-alike host without
        // the dot, plain http, and user info in the URL all fail.
        assertTrue(isTrustedApkUrl("https://vendor.example/a.apk"))
        assertTrue(isTrustedApkUrl("https://dl.vendor.example/a.apk"))
        assertFalse(isTrustedApkUrl("http://vendor.example/a.apk"))
        assertFalse(isTrustedApkUrl("https://evilvendor.example/a.apk"))
        assertFalse(isTrustedApkUrl("https://u:p@vendor.example/a.apk"))
        UpdateStore.save(app, UpdateInfo("0.2.0", "https://vendor.example/a.apk", "ab"))
        // pending returns the saved update only while it is newer than current.
        assertEquals("0.2.0", UpdateStore.pending(app)?.version)
        assertNull(UpdateStore.pending(app, current = "0.2.0"))
        // The link is checked when read, so a saved untrusted URL yields no pending update.
        UpdateStore.save(app, UpdateInfo("0.2.0", "https://evil.example/a.apk", "ab"))
        assertNull(UpdateStore.pending(app))
    }

    @Test
    fun unreadableDeviceDataHealsAndReadsUnpaired() {
        // A bad AEAD tag as the cause, a permanently invalidated key, or the exact message
        // "Decryption failed" count as unreadable. Other failures, such as a full disk, do not.
        assertTrue(DeviceStore.isUnreadable(IOException("x", AEADBadTagException())))
        assertTrue(DeviceStore.isUnreadable(KeyPermanentlyInvalidatedException()))
        assertTrue(DeviceStore.isUnreadable(GeneralSecurityException("Decryption failed")))
        // The same words in different case, with a KeyStoreException cause, are not treated as
        // unreadable.
        assertFalse(DeviceStore.isUnreadable(GeneralSecurityException("decryption failed", KeyStoreException())))
        assertFalse(DeviceStore.isUnreadable(IOException("disk full")))
        var healed = 0
        // Key storage whose read always throws.
        val broken = object : KeyStorage {
            override fun read(): ByteArray? = throw GeneralSecurityException("invalid ciphertext")
            override fun write(data: ByteArray) {}
            override fun delete() {}
        }
        // Arguments are a device-id reader, the key storage and a heal callback; only a readable
        // id together with a readable key counts as paired.
        assertTrue(DeviceStore.pairedOrHeal({ "d" }, InMemoryKeyStorage(ByteArray(32))) { healed++ })
        assertFalse(DeviceStore.pairedOrHeal({ null }, null) { healed++ })
        assertFalse(DeviceStore.pairedOrHeal({ "d" }, broken) { healed++ })
        assertFalse(DeviceStore.pairedOrHeal({ throw IOException("io") }, null) { healed++ })
        // Exactly one of the four calls runs the heal callback.
        assertEquals(1, healed)
    }
}
