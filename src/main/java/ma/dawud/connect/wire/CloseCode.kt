/*
 * Named integer close codes, each within the 4000–4999 range.
 */
package ma.dawud.connect.wire

object CloseCode {
    const val DUP = 4409
    const val RATE = 4429
    const val AUTH = 4002
    const val SKEW = 4003
    const val OLD = 4403
    const val REVOKED = 4401
}
