package ma.dawud.connect.enrol

/**
 * The enrolment outcomes as sealed states. The messages here are safe diagnostics
 * only (no code, no key).
 */
sealed class EnrolResult {
    /** Enrolment succeeded. */
    data class Ok(
        val deviceId: String,
        val hubId: String,
        val label: String?,
    ) : EnrolResult() {
        override fun toString(): String = "Ok(deviceId=" + deviceId + "" + hubId + ", label=" + label + ")"
    }

    /** Code expired (410). */
    object Expired : EnrolResult()

    /** Code already redeemed (409). */
    object Used : EnrolResult()

    /** Rate-limit hit (429). */
    object RateLimited : EnrolResult()

    /** Malformed, bad or unknown code (400/404). */
    object Invalid : EnrolResult()

    /** Network failure or an unexpected status; [message] is a safe diagnostic. */
    data class Failed(val message: String) : EnrolResult()
}
