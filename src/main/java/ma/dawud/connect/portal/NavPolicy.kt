package ma.dawud.connect.portal

import android.net.Uri

/**
 * Classifies a URL tapped inside the portal WebView.
 *
 * Portal URLs stay in-app only when served over `https` from `app.portal.example`
 * and resolvable as portal assets. All other `https`/`http` URLs open in the system
 * browser, and unknown schemes are dropped.
 */
object NavPolicy {

    private val EXTERNAL_SCHEMES = setOf("tel", "mailto", "whatsapp", "sms", "geo", "market")

    fun decide(url: String): NavDecision {
        // Unparseable URLs and URLs without a scheme are blocked.
        val uri = try { Uri.parse(url) } catch (_: Exception) { return NavDecision.BLOCK }
        val scheme = uri.scheme?.lowercase() ?: return NavDecision.BLOCK
        return when {
            // A portal-host https URL that PortalAssets can't resolve is blocked, not sent to the
            // browser.
            scheme == "https" && uri.host == "app.portal.example" ->
                if (PortalAssets.resolve(url) != null) NavDecision.STAY else NavDecision.BLOCK
            // Plain http, even to the portal host, never stays in-app.
            scheme == "https" || scheme == "http" -> NavDecision.EXTERNAL
            scheme in EXTERNAL_SCHEMES -> NavDecision.EXTERNAL
            // Only the device and pair hosts are recognised.
            scheme == "dawud-connect" -> when (uri.host) {
                "device" -> NavDecision.APP_DEVICE
                "pair" -> NavDecision.APP_PAIR
                else -> NavDecision.BLOCK
            }
            else -> NavDecision.BLOCK
        }
    }
}
