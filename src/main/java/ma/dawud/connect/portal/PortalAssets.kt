package ma.dawud.connect.portal

import android.net.Uri

/**
 * Maps portal URLs to the files shipped inside the APK, by path.
 */
object PortalAssets {

    /** Where the portal lives under assets/. */
    const val ASSET_DIR = "portal"

    const val HOME = "https://app.portal.example/portal"
    const val ORIGIN = "https://app.portal.example"

    /** Path prefixes of the public files on the site. */
    private val PUBLIC_PREFIXES = listOf(
        "/uploads/",
        "/assets/",
        "/landing/assets/",
        "/audio_samples/",
    )

    data class Asset(
        /** Path inside assets/, usable with AssetManager.open(). */
        val assetPath: String,
        val mime: String,
    )

    /**
     * Maps a URL to its bundled file, or null if it is not ours to answer.
     *
     * The origin is checked exactly, including the port and the user info.
     */
    fun resolve(url: String): Asset? {
        val uri = try { Uri.parse(url) } catch (e: Exception) { return null }
        if (uri.scheme != "https") return null
        if (uri.host != "app.portal.example") return null
        // -1 means no port in the URL; any explicit port, even 443, is refused.
        if (uri.port != -1 || uri.userInfo != null) return null

        val path = uri.path ?: return null
        // The bare root answers with the shell itself
        if (path == "/portal" || path == "/portal/") {
            return Asset("$ASSET_DIR/index.html", "text/html")
        }
        // The slash is required, so "/portalx" is not matched.
        if (!path.startsWith("/portal/")) return null

        val rel = path.removePrefix("/portal/")
        // Only a plain, relative child path is accepted
        if (rel.isEmpty()) return null
        // uri.path is decoded, so "%2E%2E" arrives as ".." and is refused; names like "a..b.js"
        // are refused too.
        if (".." in rel || "//" in rel) return null
        if ('\\' in rel) return null
        if (rel.startsWith("/")) return null
        // Control characters below 0x20 are refused.
        if (rel.any { it.code < 0x20 }) return null

        return Asset("$ASSET_DIR/$rel", mimeFor(rel))
    }

    /**
     * Maps a public file path to the same path, with its query, on [host]. Exact scheme and host
     * required.
     */
    fun publicRemote(url: String, host: String): String? {
        val uri = try { Uri.parse(url) } catch (e: Exception) { return null }
        if (uri.scheme != "https") return null
        if (uri.host != "app.portal.example") return null
        if (uri.port != -1 || uri.userInfo != null) return null

        val path = uri.path ?: return null
        // Checks run on the decoded path, but the encoded path is what is forwarded.
        if (".." in path || "//" in path || '\\' in path) return null
        if (path.any { it.code < 0x20 }) return null
        if (PUBLIC_PREFIXES.none { path.startsWith(it) }) return null

        // Escapes reach the host unchanged: "/uploads/a%20b.png?v=2" keeps both the %20 and the
        // query.
        val encodedPath = uri.encodedPath ?: return null
        val query = uri.encodedQuery?.let { "?$it" } ?: ""
        return "https://$host$encodedPath$query"
    }

    /**
     * Maps a link on the site to the same path on [host]: a public file as [publicRemote] does,
     * or a /legal/ page, whose query is dropped. Exact scheme and host required.
     */
    fun siteLink(url: String, host: String): String? {
        // Public files take precedence and keep their query.
        publicRemote(url, host)?.let { return it }

        val uri = try { Uri.parse(url) } catch (e: Exception) { return null }
        if (uri.scheme != "https") return null
        if (uri.host != "app.portal.example") return null
        if (uri.port != -1 || uri.userInfo != null) return null

        val path = uri.path ?: return null
        if (".." in path || "//" in path || '\\' in path) return null
        if (path.any { it.code < 0x20 }) return null
        if (!path.startsWith("/legal/")) return null

        // The query and fragment are dropped.
        return "https://$host${uri.encodedPath}"
    }

    /**
     * Matched on the last extension, ignoring case: "A.PNG" gives image/png; no dot or an unknown
     * one gives octet-stream.
     */
    fun mimeFor(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "html" -> "text/html"
        "js" -> "application/javascript"
        "css" -> "text/css"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "ico" -> "image/x-icon"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        "ttf" -> "font/ttf"
        "json" -> "application/json"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        else -> "application/octet-stream"
    }
}
