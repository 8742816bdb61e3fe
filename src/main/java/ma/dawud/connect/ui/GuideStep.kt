package ma.dawud.connect.ui

import android.content.Intent

/**
 * Une etape du guide : titre, chemin de menu a suivre et ecran de reglages
 * eventuel a ouvrir directement.
 */
data class GuideStep(
    val title: String,
    val menuPath: String,
    val settingsIntent: Intent?,
)
