/*
 * Applies GuardSchedule's decision on a WorkManager schedule. Each tick reads running and uiState
 * from ConnectService's statics, pairing from DeviceStore, and consent and revocation from
 * AppPrefs, then calls ConnectService.start or kick. Ticks happen only after enqueue has
 * registered the unique periodic job at GuardSchedule.PERIOD_MIN minutes.
 */
package ma.dawud.connect.service

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import ma.dawud.connect.data.AppPrefs
import java.util.concurrent.TimeUnit

/**
 * Periodic guard job. On a paired phone with accepted consent it starts
 * the service when it isn't running, and kicks the tunnel when it is down;
 * otherwise it does nothing.
 */
class GuardWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * Worker.doWork runs on a background thread. The inputs are read once per tick, so a change
     * made after they are read waits for the next tick.
     */
    override fun doWork(): Result {
        val prefs = AppPrefs.prefs(applicationContext)
        when (GuardSchedule.decide(
            running = ConnectService.running,
            state = ConnectService.uiState.value,
            paired = DeviceStore.isPaired(applicationContext),
            consentAccepted = prefs.getBoolean(AppPrefs.CONSENT, false),
            revoked = prefs.getBoolean(AppPrefs.REVOKED, false),
        )) {
            GuardSchedule.Decision.START -> {
                Log.i(TAG, "[CONNECT GUARD]: service down on a paired phone, starting it")
                ConnectService.start(applicationContext)
            }
            GuardSchedule.Decision.KICK -> {
                Log.i(TAG, "[CONNECT GUARD]: tunnel down, kicking it")
                ConnectService.kick(applicationContext)
            }
            GuardSchedule.Decision.NONE -> {}
        }
        // Success is returned whatever the decision was, so WorkManager simply schedules the next
        // period.
        return Result.success()
    }

    companion object {
        /** KEEP, so enqueueing again leaves the existing job in place. */
        fun enqueue(ctx: Context) {
            val work = PeriodicWorkRequest.Builder(
                GuardWorker::class.java, GuardSchedule.PERIOD_MIN, TimeUnit.MINUTES,
            ).build()
            // Because the unique name is combined with KEEP, repeated calls never create a second
            // guard job.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                GuardSchedule.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work,
            )
        }

        private const val TAG = "DawudConnect"
    }
}
