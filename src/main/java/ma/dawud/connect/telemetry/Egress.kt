package ma.dawud.connect.telemetry

/**
 * The tunnel's public egress as the probe sees it: IP, upper-case country code, city, ASN and
 * carrier name.
 */
data class Egress(val ip: String, val country: String?, val city: String?, val asn: String?, val carrier: String?)
