@file:JvmName("EgressProbeKt")

package ma.dawud.connect.telemetry

/**
 * Splits an `org` string such as "AS6713 Maroc Telecom" into the upper-case ASN and a carrier name:
 * known Moroccan carriers are named by ASN, anything else falls back to the text after the ASN.
 */
fun parseOrg(org: String?): Pair<String?, String?> {
    if (org.isNullOrEmpty()) return null to null
    // Case-insensitive: "as6713 x" yields ASN "AS6713".
    val m = Regex("^(AS[0-9]+)\\s*(.*)$", RegexOption.IGNORE_CASE).find(org)
        ?: return null to org
    val asn = m.groupValues[1].uppercase()
    // A known ASN overrides the trailing text. "AS6713" alone still gives a carrier.
    return asn to (MA_CARRIERS[asn] ?: m.groupValues[2].ifEmpty { null })
}

/**
 * Keys are upper case to match the upper-cased ASN.
 */
private val MA_CARRIERS = mapOf(
    "AS6713" to "Maroc Telecom",
    "AS36903" to "Maroc Telecom",
    "AS36925" to "Orange Maroc",
    "AS36884" to "inwi",
)
