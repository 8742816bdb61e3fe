// Stand-in for the update manifest host (UpdateCheck.DEFAULT_URL, https://vendor.example): serves
// the version.json that a run sets, or 404 when none is set.
package ma.dawud.connect.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class UpdateStub {
    @Volatile var versionJson: String? = null

    fun reset() { versionJson = null }

    fun dispatch(r: RecordedRequest): MockResponse {
        val body = versionJson
        return if (r.path == "/connect/android/version.json" && body != null) {
            MockResponse().setHeader("Content-Type", "application/json").setBody(body)
        } else MockResponse().setResponseCode(404)
    }
}
