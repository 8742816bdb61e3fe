// Stand-in for the device around the app under Robolectric (robolectric.properties names it as
// the application): registers the software AndroidKeyStore and, in place of the startup provider
// that a merged manifest would run, a test WorkManager, before any of the app's code runs. Each
// test is a new process, so the app's process-wide caches of encrypted prefs start empty again.
package ma.dawud.connect.stubs

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.Security
import ma.dawud.connect.portal.EncryptedTokenStorage
import ma.dawud.connect.service.DeviceStore
import ma.dawud.connect.wire.OnceCell

class StubApplication : Application() {
    override fun onCreate() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        EncryptedTokenStorage(this).reset()
        (DeviceStore::class.java.getDeclaredField("cell").apply { isAccessible = true }.get(null) as OnceCell<*>).reset()
    }
}
