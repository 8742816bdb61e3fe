package ma.dawud.connect.service

import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.portal.CacheStore

/** Hub revoked us: mark it, cancel the retry alarm, and wipe the pairing and the node cache. */
internal fun onRevokedWipe(service: ConnectService) {
    AppPrefs.prefs(service).edit().putBoolean(AppPrefs.REVOKED, true).commit()
    RetryAlarm.cancel(service)
    try {
        DeviceStore.clear(service)
    } catch (_: Exception) {
    }
    try {
        CacheStore.forApp(service).wipe()
    } catch (_: Exception) {
    }
}
