package ma.dawud.connect.update

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Interroge version.json pour connaitre la derniere version. Tolerant : toute
 * erreur ou reponse inattendue renvoie null.
 */
class UpdateCheck(http: OkHttpClient, private val url: String = DEFAULT_URL) {

    /**
     * The call uses the shared client's settings, but each call is capped at 15 seconds and does
     * not follow redirects that switch between http and https.
     */
    private val client = http.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    suspend fun latest(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.code != 200) return@withContext null
                val j = JSONObject(resp.body?.string().orEmpty())
                val version = j.optString("version", "").trim()
                val apk = j.optString("apkUrl", "").trim()
                val sha = j.optString("sha256", "").trim()
                // A missing version or hash, or an apk link outside the publisher's https domain,
                // discards the whole announcement.
                if (version.isEmpty() || sha.isEmpty() || !isTrustedApkUrl(apk)) null
                else UpdateInfo(version, apk, sha)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; the generic catch below would
            // otherwise swallow it.
            throw e
        } catch (_: Exception) {
            null   // erreur reseau, JSON inattendu… aucune erreur remontee
        }
    }

    companion object {
        const val DEFAULT_URL = "https://vendor.example/connect/android/version.json"
    }
}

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
