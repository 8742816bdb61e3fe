/*
 * Arms and cancels one elapsed-realtime wake-up alarm. Both methods rebuild the same broadcast
 * PendingIntent (request code 0, the same explicit intent to RetryReceiver), so the system sees a
 * single alarm, and arming again replaces the time it fires.
 */
package ma.dawud.connect.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * A 5-minute wake-up alarm delivered to [RetryReceiver], which re-decides
 * what to do and re-arms or cancels it.
 */
object RetryAlarm {
    const val RETRY_ALARM_MS = 300_000L

    private fun intent(ctx: Context) = Intent(ctx, RetryReceiver::class.java)

    /** (Re-)arm the wake-up [RETRY_ALARM_MS] from now; allowed to fire while idle. */
    fun arm(ctx: Context) {
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent, so this call replaces the
        // existing alarm rather than adding a second one.
        val pi = PendingIntent.getBroadcast(
            ctx,
            0,
            intent(ctx),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Elapsed realtime keeps counting through sleep and ignores wall-clock changes, so the
        // delay stays RETRY_ALARM_MS.
        ctx.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RETRY_ALARM_MS,
                pi,
            )
    }

    /** Disarm the wake-up, if it is armed. */
    fun cancel(ctx: Context) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so cancel never creates
        // one.
        val pi = PendingIntent.getBroadcast(
            ctx,
            0,
            intent(ctx),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) ?: return // never armed → nothing to cancel
        ctx.getSystemService(AlarmManager::class.java).cancel(pi)
        // Cancelling the PendingIntent as well makes a later FLAG_NO_CREATE lookup return null.
        pi.cancel()
    }
}
