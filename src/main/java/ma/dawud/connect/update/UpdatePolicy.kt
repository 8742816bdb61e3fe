package ma.dawud.connect.update

import ma.dawud.connect.BuildConfig

/**
 * Politique de mise a jour :
 *
 * - "apk"   : check serveur via [UpdateCheck].
 * - "store" : delegue a la boutique ([storeUri]) ; pas de check serveur.
 */
object UpdatePolicy {
    /** Mode store : la boutique gere les versions. */
    const val STORE = "store"

    /** Vrai si le check serveur ([UpdateCheck]) s'execute pour ce mode. */
    fun checksServer(mode: String = BuildConfig.UPDATE_MODE): Boolean = mode != STORE

    /** URI market:// de la fiche de l'application. */
    fun storeUri(appId: String = "com.example.connect"): String =
        "market://details?id=$appId"
}
