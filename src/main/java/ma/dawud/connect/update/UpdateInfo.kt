package ma.dawud.connect.update

/** Annonce renvoyee par version.json. */
data class UpdateInfo(val version: String, val apkUrl: String, val sha256: String)
