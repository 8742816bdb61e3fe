// Stand-in for the egress lookup (EgressProbe.DEFAULT_URL, https://ipinfo.io/json): answers the
// caller's address, with the country and org that a run sets.
package ma.dawud.connect.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class EgressStub {
    @Volatile var country = "MA"
    @Volatile var org = "AS36925 Medi Telecom"

    fun reset() { country = "MA"; org = "AS36925 Medi Telecom" }

    fun dispatch(r: RecordedRequest): MockResponse {
        if (r.path != "/json") return MockResponse().setResponseCode(404)
        return HubStub.json(200, JSONObject().put("ip", StubServer.peer.get()).put("country", country).put("org", org))
    }
}
