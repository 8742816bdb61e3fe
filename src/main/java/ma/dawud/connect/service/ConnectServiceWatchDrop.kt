package ma.dawud.connect.service

import kotlinx.coroutines.delay

/** Run the drop check just past the deadline [due], so silence alone surfaces a disconnect. */
internal suspend fun watchDrop(service: ConnectService, due: Long) {
    delay(due + 50)
    service.tunnel?.let { service.drops.check(it.state.value, false) }
}
