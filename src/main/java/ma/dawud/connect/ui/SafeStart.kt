package ma.dawud.connect.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Lance le premier ecran existant de la liste ; ceux qui manquent ou sont
 * refuses sont journalises puis ignores. Renvoie false si aucun ne repond.
 */
fun startFirst(ctx: Context, vararg intents: Intent): Boolean {
    for (i in intents) {
        try {
            ctx.startActivity(i)
            // Stops at the first screen that opens; later intents are only fallbacks.
            return true
        } catch (_: ActivityNotFoundException) {
            // Logs the component when one is set, otherwise the action.
            Log.i("VendorConnect", "[CONNECT UI]: no screen for ${i.component ?: i.action}")
        } catch (_: SecurityException) {
            // Ecran de reglages refuse par le systeme.
            Log.i("VendorConnect", "[CONNECT UI]: screen not allowed ${i.component ?: i.action}")
        }
    }
    return false
}
