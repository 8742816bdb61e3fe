/*
 * Calls feedCounter every five seconds until the coroutine is cancelled.
 */
package ma.dawud.connect.service

import kotlinx.coroutines.delay

internal suspend fun ConnectService.feedLoop() {
    while (true) {
        delay(5_000)
        feedCounter()
    }
}
