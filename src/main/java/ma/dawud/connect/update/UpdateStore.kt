package ma.dawud.connect.update

import android.content.Context
import ma.dawud.connect.BuildConfig
import ma.dawud.connect.data.AppPrefs
import okhttp3.OkHttpClient

/**
 * Keeps the last release found by [refresh] in the app prefs, so it survives
 * restarts between [UpdateWorker] runs.
 *
 * Observes [UpdatePolicy]: when the server must not be contacted it returns
 * nothing (no stale prompt) and does not check.
 */
object UpdateStore {
    private const val VERSION = "updateVersion"
    private const val APK_URL = "updateApkUrl"
    private const val SHA = "updateSha256"

    /**
     * All three keys go in one edit; apply() writes in the background, so a crash right after may
     * lose it.
     */
    fun save(ctx: Context, u: UpdateInfo) {
        AppPrefs.prefs(ctx).edit()
            .putString(VERSION, u.version)
            .putString(APK_URL, u.apkUrl)
            .putString(SHA, u.sha256)
            .apply()
    }

    /** The cached release, if newer than [current] AND the apkUrl is trusted — else null.
     *  Also null when [UpdatePolicy] forbids contacting the server. */
    fun pending(ctx: Context, current: String = BuildConfig.APP_VERSION): UpdateInfo? {
        // Checked before reading prefs, so a release cached while checks were allowed is not
        // offered once they are off.
        if (!UpdatePolicy.checksServer()) return null
        val p = AppPrefs.prefs(ctx)
        val version = p.getString(VERSION, null) ?: return null
        val apkUrl = p.getString(APK_URL, null) ?: return null
        if (!isTrustedApkUrl(apkUrl)) return null  // persisted/tampered → reject
        val info = UpdateInfo(version, apkUrl, p.getString(SHA, "") ?: "")
        // A cached release at or below the installed version yields null.
        return info.takeIf { it.isNewerThan(current) }
    }

    /** Fetch the latest release. `null` (and no change to the cache) when the
     *  server must not be contacted or [UpdateCheck.latest] yields nothing.
     *  Otherwise cache it and return it if it is newer than the installed
     *  version, else null. */
    suspend fun refresh(
        ctx: Context,
        check: UpdateCheck = UpdateCheck(OkHttpClient()),
    ): UpdateInfo? {
        if (!UpdatePolicy.checksServer()) return null  // server must not be contacted
        val latest = check.latest() ?: return null       // null → prompt stays dark
        // Cached even when not newer, so pending() reflects the latest server answer.
        save(ctx, latest)
        return latest.takeIf { it.isNewerThan(BuildConfig.APP_VERSION) }
    }
}
