package ma.dawud.connect.service

import ma.dawud.connect.tunnel.Tunnel

/** Publishes the server's welcome to the UI and stores the gateway hosts it names.
 *  When it advertises a newer version, trigger the normal in-app update check. */
internal suspend fun ConnectService.collectWelcome(tunnel: Tunnel) {
    // Runs until the welcome flow completes or this coroutine is cancelled.
    tunnel.welcome.collect(WelcomeCollector(this))
}
