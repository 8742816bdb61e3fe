// Stand-in for the device around the app under Robolectric (robolectric.properties names it as
// the application): registers the software AndroidKeyStore and, in place of the startup provider
// that a merged manifest would run, a test WorkManager, before any of the app's code runs.
package ma.dawud.connect.stubs

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
    }
}
