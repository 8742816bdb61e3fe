/*
 * Creates one wake lock lazily from the application context, using double-checked locking on the
 * volatile field, and acquires it with a timeout on every take. The field is private and nothing
 * here releases the lock, so each hold ends at RESUME_HOLD_MS.
 */
package ma.dawud.connect.service

import android.content.Context
import android.os.PowerManager

/**
 * One shared, non-reference-counted partial wake lock that keeps the CPU
 * awake while a resume runs. Every acquire is time-bounded, so a stray
 * acquire expires on its own.
 */
object ResumeLock {
    const val TAG = "dawud:connect-resume"

    /** Upper bound of each hold. */
    const val RESUME_HOLD_MS = 120_000L

    @Volatile
    private var lock: PowerManager.WakeLock? = null

    fun take(ctx: Context) {
        val wakelock = lock ?: synchronized(this) {
            lock ?: ctx.applicationContext.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                .apply { setReferenceCounted(false) }
                .also { lock = it }
        }
        // Because the lock isn't reference-counted, repeated takes don't stack up holds that each
        // need their own release.
        wakelock.acquire(RESUME_HOLD_MS)
    }
}
