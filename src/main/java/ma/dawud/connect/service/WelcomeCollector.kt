/*
 * Handles each welcome value: the UI receives it first, even when null, and only then are hosts
 * saved and versions compared.
 */
package ma.dawud.connect.service

import kotlinx.coroutines.flow.FlowCollector
import ma.dawud.connect.BuildConfig
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.tunnel.Welcome
import ma.dawud.connect.update.cmpVersion

internal class WelcomeCollector(private val service: ConnectService) : FlowCollector<Welcome?> {
    override suspend fun emit(w: Welcome?) {
        ConnectService.ui.write(service) { ConnectService.ui.welcome.value = w }
        val h = w?.gatewayHosts
        // A null welcome or null gatewayHosts skips the AppPrefs call.
        if (h != null) AppPrefs.saveLearnedHosts(service, h)
        // A null welcome or latestVersion skips the version comparison entirely.
        val latest = w?.latestVersion
        // Only a version cmpVersion ranks strictly above the app's own version schedules the check.
        if (latest != null && cmpVersion(latest, BuildConfig.APP_VERSION) > 0) service.checkUpdateSoon()
    }
}
