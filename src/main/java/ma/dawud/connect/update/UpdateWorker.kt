package ma.dawud.connect.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Re-checks for a release once per day while the network is up, refreshing
 * what [UpdateStore] holds.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // A null result still counts as success; the next check is the next daily run.
        UpdateStore.refresh(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * Renaming this creates a second periodic job, and one under the old name keeps running.
         */
        const val WORK_NAME = "dawud-connect-update"

        /** Idempotent — KEEP so re-running does not reset the daily timer.
         *  Skipped entirely when the server must not be contacted (per
         *  [UpdatePolicy]): nothing is enqueued then. */
        fun enqueue(ctx: Context) {
            if (!UpdatePolicy.checksServer()) return
            // Policy is read only at enqueue time; refresh checks it again when the job runs.
            val request = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 1, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
