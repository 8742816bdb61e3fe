package ma.dawud.connect.ui

/**
 * Decision UNIQUE de l'ecran suivant : la verite vit a un seul endroit pour
 * qu'une regle ne puisse pas diverger.
 *
 * Sans appairage, un consentement manquant (hors revocation) ou une revocation
 * sans [showStatus] renvoient au portail. Sinon consentement puis batterie
 * priment. Si [showStatus] est vrai mais que la session est revoquee, on
 * reprend la reauthentification, pas l'accueil.
 */
object LaunchFlow {
    fun decide(
        consentAccepted: Boolean,
        ignoringBattery: Boolean,
        revoked: Boolean,
        paired: Boolean,
        showStatus: Boolean = false,
    ): Destination = when {
        // Order matters: these unpaired checks come before the consent rule, so an unpaired,
        // unrevoked device without consent goes to the portal, not to the consent screen.
        !paired && !consentAccepted && !revoked -> Destination.PORTAL
        !paired && revoked && !showStatus -> Destination.PORTAL
        !consentAccepted -> Destination.CONSENT
        !ignoringBattery -> Destination.BATTERY
        revoked -> Destination.REVOKED
        !paired -> Destination.UNPAIRED
        showStatus -> Destination.MAIN
        else -> Destination.PORTAL
    }
}
