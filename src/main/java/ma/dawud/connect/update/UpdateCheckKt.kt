@file:JvmName("UpdateCheckKt")

package ma.dawud.connect.update

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Compare des versions "X.Y.Z" : >0 si a>b, <0 si a<b, 0 si egal. */
fun cmpVersion(a: String, b: String): Int {
    // Only the leading digits of each part count, and a non-numeric part counts as 0, so
    // "1.2.3-beta" equals "1.2.3".
    fun parts(v: String) =
        v.split('.').map { it.trim().takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val pa = parts(a); val pb = parts(b)
    for (i in 0 until 3) {
        val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
        if (x != y) return if (x > y) 1 else -1
    }
    return 0
}

/** Le lien d'installation doit venir du domaine de l'editeur en https, sans identifiants. */
fun isTrustedApkUrl(url: String): Boolean {
    val u = url.toHttpUrlOrNull() ?: return false
    val host = u.host
    return u.isHttps &&
        u.username.isEmpty() &&
        u.password.isEmpty() &&
        (host == "vendor.example" || host.endsWith(".vendor.example"))
}

/** Vrai si l'annonce porte une version strictement plus recente que [current]. */
fun UpdateInfo.isNewerThan(current: String): Boolean =
    cmpVersion(version, current) > 0
