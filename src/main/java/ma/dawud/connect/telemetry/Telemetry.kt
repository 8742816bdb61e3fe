package ma.dawud.connect.telemetry

import android.net.NetworkCapabilities

import org.json.JSONObject

/**
 * Telemetry JSON. vpnSuspected is set when the egress country is not MA or the caller already
 * suspects a VPN. Nullable egress fields are written as explicit JSON nulls (JSONObject drops
 * plain nulls).
 */

fun batteryPct(raw: Int): Int? = raw.takeIf { it in 1..100 }

fun networkType(caps: NetworkCapabilities?): String = when {
    // Wi-Fi is checked first, so a network with both transports reports "wifi". Null capabilities
    // give "other".
    caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
    caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "mobile"
    else -> "other"
}

fun telemetryJson(
    appVersion: String,
    osVersion: String,
    network: String,
    batteryPct: Int?,
    bytesIn: Long,
    bytesOut: Long,
    egress: Egress?,
    vpnSuspected: Boolean,
): JSONObject {
    // A probe with a null country also counts as suspected, since null != "MA". Without a probe
    // only the caller's flag decides.
    val inferredVpn = (egress != null && egress.country != "MA") || vpnSuspected
    return JSONObject()
        .put("appVersion", appVersion)
        .put("osVersion", osVersion)
        .put("network", network)
        .apply { if (batteryPct != null) put("batteryPct", batteryPct) }
        .put("bytesIn", bytesIn)
        .put("bytesOut", bytesOut)
        .put("egressProbeIp", egress?.ip ?: JSONObject.NULL)
        .put("egressCountry", egress?.country ?: JSONObject.NULL)
        .put("egressCity", egress?.city ?: JSONObject.NULL)
        .put("egressAsn", egress?.asn ?: JSONObject.NULL)
        .put("egressCarrier", egress?.carrier ?: JSONObject.NULL)
        .put("vpnSuspected", inferredVpn)
}
