package ma.dawud.connect.ui

import java.util.Locale
import ma.dawud.connect.tunnel.ConnState

/** Lignes de l'ecran etat, purement derivees de donnees -> testables en JVM. */
object StateLines {
    /** Repli du lien portail si aucun n'est fourni. */
    const val PORTAL_FALLBACK = "https://vendor.example/portal"

    /** Etat technique -> ligne affichee. Exhaustif : un nouvel etat casse le build. */
    fun lineFor(state: ConnState): StateLine = when (state) {
        ConnState.UP -> StateLine.CONNECTED
        // Every state that is not yet connected, including enrolling and stopped, is shown as
        // offline.
        ConnState.CONNECTING,
        ConnState.ENROLLING,
        ConnState.IDLE,
        ConnState.UNPAIRED,
        ConnState.STOPPED,
        ConnState.OFFLINE -> StateLine.OFFLINE
        ConnState.SLEEPING -> StateLine.STANDBY
        ConnState.REVOKED -> StateLine.REVOKED
        ConnState.CLOCK_WRONG -> StateLine.CLOCK_WRONG
        ConnState.OLD -> StateLine.UPDATE_REQUIRED
    }

    /** Lignes affichees : celles donnees, sinon celles de l'accueil, sinon un tiret. */
    fun linesText(lines: List<String>, welcomeLines: List<String>): String {
        // Welcome lines are used only when the given list is empty; the two lists are never
        // merged.
        val shown = lines.ifEmpty { welcomeLines }
        // A dash is shown when the joined text is empty, for example when both lists are empty.
        return shown.joinToString(", ").ifEmpty { "-" }
    }

    /** Volume en Mo, format FR (virgule decimale) : "12,3". */
    fun megabytes(bytes: Long): String =
        String.format(Locale.FRANCE, "%.1f", bytes / 1_048_576.0)

    /** Lien du portail : celui fourni a l'accueil, sinon le repli. Vide = absent. */
    fun portalUrl(fromWelcome: String?): String =
        fromWelcome?.takeIf { it.isNotBlank() } ?: PORTAL_FALLBACK
}
