package ma.dawud.connect.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import ma.dawud.connect.data.AppPrefs

/**
 * Consomme la demande de POST_NOTIFICATIONS. Android 13+ seulement ; une
 * seule demande, rejetee ou non, ne revient jamais.
 *
 * @return true si la demande doit etre emise maintenant.
 */
object NotificationAsk {
    fun consume(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) return false
        val p = AppPrefs.prefs(ctx)
        if (p.getBoolean(AppPrefs.NOTIF_ASKED, false)) return false
        // The flag is saved before the request is issued, so a request that is dismissed or
        // refused is never shown again.
        p.edit().putBoolean(AppPrefs.NOTIF_ASKED, true).apply()
        return true
    }
}
