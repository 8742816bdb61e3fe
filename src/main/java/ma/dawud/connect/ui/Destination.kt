package ma.dawud.connect.ui

/**
 * The screens the app can route to.
 */
enum class Destination { CONSENT, BATTERY, REVOKED, UNPAIRED, MAIN, PORTAL }
