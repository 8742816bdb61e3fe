package ma.dawud.connect.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ma.dawud.connect.data.AppPrefs

/** Starts the service after a boot or an app update, when [StartPolicy] allows it. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AppPrefs.prefs(context)
        val start = StartPolicy.startOnBroadcast(
            intent.action,
            paired = DeviceStore.isPaired(context),
            consentAccepted = prefs.getBoolean(AppPrefs.CONSENT, false),
            revoked = prefs.getBoolean(AppPrefs.REVOKED, false),
        )
        if (start) ConnectService.start(context)
    }
}
