package ma.dawud.connect.portal

/** What to do with a URL tapped inside the portal WebView (see [NavPolicy]). */
enum class NavDecision {
    /** Load it in the in-app WebView. */
    STAY,
    /** Hand off to the system (browser / dialer / WhatsApp / maps). */
    EXTERNAL,
    /** Drop it. */
    BLOCK,
    /** `dawud-connect://device` — switch back to the device-side (native) screen. */
    APP_DEVICE,
    /** `dawud-connect://pair` — switch to the pairing screen. */
    APP_PAIR,
}
