package ma.dawud.connect.enrol

import java.net.URI
import java.net.URLDecoder

private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // 32 symbols (no I,L,O,U)

private const val SCHEME = "dawud-connect"

/**
 * Normalise a user-typed pairing code to the canonical 8-symbol form, or `null` if it
 * can't be valid:
 *  - uppercase; strip whitespace and hyphens;
 *  - apply Crockford read-fixes `I→1, L→1, O→0`;
 *  - reject length != 8 or any symbol outside the charset.
 */
fun normalizeCode(input: String): String? {
    val s = input.uppercase()
        .filterNot { it.isWhitespace() || it == '-' }
        .replace('I', '1').replace('L', '1').replace('O', '0')
    if (s.length != 8) return null
    return if (s.all { ALPHABET.indexOf(it) >= 0 }) s else null
}

/** Format a code as `XXXX-XXXX` for display (separator for readability, never required). */
fun formatCode(code: String): String? {
    val c = normalizeCode(code) ?: return null
    return "${c.substring(0, 4)}-${c.substring(4)}"
}

/**
 * Extract the pairing code from a `dawud-connect://pair?...` deep link, or `null` if
 * the URI is not a well-formed pair link with a valid code. The scheme/host compare
 * case-insensitively; the code query parameter is normalised with [normalizeCode].
 */
fun parseDeepLink(uri: String): String? {
    val parsed = try { URI(uri.trim()) } catch (_: Exception) { return null }
    if (parsed.scheme?.lowercase() != SCHEME) return null
    val host = parsed.host ?: parsed.rawAuthority ?: parsed.rawPath ?: ""
    if (host.lowercase() != "pair") return null
    val raw = parsed.rawQuery ?: ""
    val codeParam = raw.split('&').firstNotNullOfOrNull { pair ->
        val eq = pair.indexOf('=')
        if (eq > 0 && pair.substring(0, eq) == "code") {
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
        } else null
    } ?: return null
    return normalizeCode(codeParam)
}
