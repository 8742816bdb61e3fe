package ma.dawud.connect.service

import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.pairWithHub
import ma.dawud.connect.stubs.StubServer
import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.update.UpdateStore
import ma.dawud.connect.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ConnectService>? = null

    private fun startService(): ConnectService {
        service = Robolectric.buildService(ConnectService::class.java).create().startCommand(0, 1)
        waitUntil { ConnectService.uiState.value == ConnState.UP }
        return service!!.get()
    }

    @After
    fun stop() { service?.destroy() }

    @Test
    fun pairedServiceSignsInAndComesUp() {
        pairWithHub(app)
        StubServer.gateway.gatewayHosts = listOf("gw2.tunnel.example")
        StubServer.gateway.latestVersion = "0.2.0"
        StubServer.update.versionJson = """{"version":"0.2.0","apkUrl":"https://vendor.example/a.apk","sha256":"ab"}"""
        startService()
        assertEquals(listOf("Ligne 1"), ConnectService.uiLines.value)
        assertEquals(listOf("gw2.tunnel.example"), AppPrefs.learnedHosts(app))
        waitUntil { UpdateStore.pending(app)?.version == "0.2.0" }
    }
}
