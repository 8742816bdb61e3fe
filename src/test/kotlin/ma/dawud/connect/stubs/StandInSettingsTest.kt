/*
 * After StubServer.start, a default OkHttpClient reaches the hub by its host name over HTTPS. The
 * enrol endpoint answers an empty JSON body with 400.
 */
package ma.dawud.connect.stubs

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandInSettingsTest {
    @Test
    fun plainClientReachesTheHubByItsNameOverHttps() {
        StubServer.start()
        val request = Request.Builder().url("https://pairing.example/api/connect/enrol").post("{}".toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { assertEquals(400, it.code) }
    }
}
