/*
 * Names the values of a frame header's first byte; encodeFrame keeps only the low eight bits, so
 * values must stay under 256.
 */
package ma.dawud.connect.wire

/** Frame types (frame layout in [Frame]). */
object FrameType {
    const val HELLO = 1
    const val CHALLENGE = 2
    const val AUTH = 3
    const val WELCOME = 4
    const val PING = 5
    const val PONG = 6

    const val OPEN = 10
    const val OPEN_OK = 11
    const val OPEN_ERR = 12
    const val DATA = 13
    const val WINDOW = 14
    const val CLOSE = 15
    const val RESET = 16

    const val TELEMETRY = 20

    const val REVOKE = 22

    const val NOTICE = 23

    /**
     * Numbered 21, between TELEMETRY and REVOKE.
     */
    const val BYE = 21
}
