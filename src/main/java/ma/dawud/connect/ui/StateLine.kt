package ma.dawud.connect.ui

/**
 * Ligne d'etat affichee a l'utilisateur, derivee de [ma.dawud.connect.tunnel.ConnState].
 * Pure : l'UI n'a pas a connaitre les etats techniques.
 */
enum class StateLine { CONNECTED, OFFLINE, STANDBY, REVOKED, CLOCK_WRONG, UPDATE_REQUIRED }
