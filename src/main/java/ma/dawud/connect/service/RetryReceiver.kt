/*
 * Handles each retry wake-up by running the guard decision again, and keeps the alarm chain alive
 * only while there is something to do. START or KICK re-arms for another RETRY_ALARM_MS, and NONE
 * cancels, which ends the chain. onReceive returns at once after handing the work to runner, and
 * goAsync keeps the broadcast open until finish.
 */
package ma.dawud.connect.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import ma.dawud.connect.data.AppPrefs

/**
 * Receives [RetryAlarm]'s wake-up. It re-decides with [GuardSchedule]: starts
 * or kicks the service and re-arms the alarm, or cancels the alarm when
 * nothing should run. The work runs off the main thread through [runner],
 * under a [ResumeLock] hold and a `goAsync` pending result.
 */
class RetryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The application context is used, since the work outlives this onReceive call.
        val app = context.applicationContext
        // Keep the CPU awake for the work handed off below.
        ResumeLock.take(app)
        val pending = goAsync() // finished once handle() is done
        runner {
            // Exceptions are logged and not rethrown, and finally always finishes the pending
            // result, so a failure still closes the broadcast.
            try {
                handle(app)
            } catch (e: Exception) {
                Log.w(TAG, "[CONNECT RETRY]: failed: ${e.javaClass.simpleName} ${e.message}")
            } finally {
                pending?.finish()
            }
        }
    }

    private fun handle(app: Context) {
        val prefs = AppPrefs.prefs(app)
        val decision = GuardSchedule.decide(
            running = ConnectService.running,
            state = ConnectService.uiState.value,
            paired = DeviceStore.isPaired(app),
            consentAccepted = prefs.getBoolean(AppPrefs.CONSENT, false),
            revoked = prefs.getBoolean(AppPrefs.REVOKED, false),
        )
        when (decision) {
            GuardSchedule.Decision.START -> {
                ConnectService.start(app)
                // Nothing here confirms that start or kick worked. Re-arming makes the next
                // wake-up check again: for example, a stopped service on a paired phone gets START
                // every 5 minutes until it is running.
                RetryAlarm.arm(app)
            }
            GuardSchedule.Decision.KICK -> {
                ConnectService.kick(app)
                RetryAlarm.arm(app)
            }
            // NONE covers both a blocked gate and a healthy running tunnel, and either way the
            // chain stops until something arms it again.
            GuardSchedule.Decision.NONE -> RetryAlarm.cancel(app)
        }
        Log.i(TAG, "[CONNECT RETRY]: alarm: $decision")
    }

    companion object {
        private const val TAG = "DawudConnect"

        /** Runs the receiver's work; tests may replace the thread launch. */
        @Volatile
        var runner: (Runnable) -> Unit = { Thread(it).start() }
    }
}
