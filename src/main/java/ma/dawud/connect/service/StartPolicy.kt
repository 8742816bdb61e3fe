/*
 * Pure start rules for the connect service: boot and update broadcasts, the result of loading
 * stored pairing data, consent, and stickiness. Each function maps plain inputs to a decision and
 * uses no Android state beyond constants.
 */
package ma.dawud.connect.service

import android.app.Service
import android.content.Intent

/** Start decisions for the connect service, kept pure for testing. */
object StartPolicy {
    /** Start on boot or on an app update, but only on a paired phone with
     * accepted consent that isn't revoked. */
    fun startOnBroadcast(action: String?, paired: Boolean, consentAccepted: Boolean, revoked: Boolean): Boolean =
        paired && consentAccepted && !revoked &&
            (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED)

    /**
     * A missing device id takes priority: no id and no key gives NOT_PAIRED, and an id without a
     * key gives CLEAR_DEVICE.
     */
    fun onLoad(hasDeviceId: Boolean, hasKey: Boolean): Load = when {
        !hasDeviceId -> Load.NOT_PAIRED
        !hasKey -> Load.CLEAR_DEVICE
        else -> Load.RUN
    }

    /**
     * Only consent is checked here; pairing and revocation aren't consulted.
     */
    fun serviceMayRun(consentAccepted: Boolean): Boolean = consentAccepted

    /** Sticky only when the service made it into the foreground. */
    fun startResult(foregroundOk: Boolean): Int =
        if (foregroundOk) Service.START_STICKY else Service.START_NOT_STICKY

    enum class Load { RUN, NOT_PAIRED, CLEAR_DEVICE }
}
