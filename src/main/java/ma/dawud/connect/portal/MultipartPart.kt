package ma.dawud.connect.portal

/** One multipart field: a text value plus an optional filename/MIME type/base64 data. */
data class MultipartPart(
    val name: String,
    val value: String?,
    val filename: String?,
    val type: String?,
    val dataB64: String?,
)
