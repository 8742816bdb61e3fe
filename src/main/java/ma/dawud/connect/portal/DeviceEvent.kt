package ma.dawud.connect.portal

import org.json.JSONObject

/** One device lifecycle event handed to the portal (see [DeviceEvents]). */
data class DeviceEvent(val state: String, val since: Long) {
    /**
     * since is wall-clock ms; DeviceEvents.event converts elapsed times before building this.
     */
    fun toJson(): String = JSONObject()
        .put("event", "device")
        .put("state", state)
        .put("since", since)
        .toString()
}
