/*
 * Loads the stored DataCounter from AppPrefs, passing this service along.
 */
package ma.dawud.connect.service

import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.data.DataCounter

internal suspend fun ConnectService.loadCounter(): DataCounter {
    return AppPrefs.counter(this)
}
