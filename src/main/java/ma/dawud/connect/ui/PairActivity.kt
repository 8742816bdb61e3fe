/*
 * Pairs the device with a server using a code typed by the user or taken from the launching link.
 * A PairGate allows one attempt at a time and remembers whether pairing finished. Its done flag is
 * saved across activity recreation. requestPair asks for confirmation when a device id is already
 * stored, then pair enrols off the main thread and maps each EnrolResult to a status message. On
 * success, onEnrolled clears the revoked flag, restarts the service and hands over to
 * MainActivity.
 */
package ma.dawud.connect.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import ma.dawud.connect.BuildConfig
import ma.dawud.connect.R
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.enrol.Enrol
import ma.dawud.connect.enrol.EnrolResult
import ma.dawud.connect.enrol.PairFlow
import ma.dawud.connect.enrol.PairGate
import ma.dawud.connect.enrol.formatCode
import ma.dawud.connect.enrol.normalizeCode
import ma.dawud.connect.enrol.parseDeepLink
import ma.dawud.connect.service.ConnectService
import ma.dawud.connect.service.DeviceStore
import ma.dawud.connect.wire.EncryptedFileKeyStorage

class PairActivity : AppCompatActivity() {

    private lateinit var codeInput: EditText
    private lateinit var submit: Button
    private lateinit var codeView: TextView
    private lateinit var status: TextView
    /**
     * Replaced in onCreate from the saved bundle, so a finished pairing stays finished after
     * rotation or process recreation.
     */
    private var gate = PairGate()
    private val http = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh launch has no bundle, so the gate starts with done set to false.
        gate = PairGate(savedInstanceState?.getBoolean(STATE_DONE) ?: false)
        setContentView(R.layout.activity_pair)
        codeView = findViewById(R.id.codeView)
        codeInput = findViewById(R.id.codeInput)
        submit = findViewById(R.id.submit)
        status = findViewById(R.id.status)
        submit.setOnClickListener {
            val code = normalizeCode(codeInput.text.toString())
            if (code == null) status.setText(R.string.pair_invalid) else requestPair(code)
        }
        val fromLink = intent?.dataString?.let { parseDeepLink(it) }
        // Relies on shouldAutoStart returning true only when fromLink is non-null, because the !!
        // throws otherwise.
        if (PairGate.shouldAutoStart(savedInstanceState == null, fromLink, gate.done)) requestPair(fromLink!!)
        else if (gate.done) status.setText(R.string.pair_done)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_DONE, gate.done)
    }

    private fun requestPair(code: String) {
        // When tryBegin refuses, the call returns with nothing changed. An accepted begin is later
        // closed by gate.end, either in pair's result handling, in fail, or in the dialog's cancel
        // button.
        if (!gate.tryBegin()) return
        submit.isEnabled = false
        lifecycleScope.launch {
            // An existing device id means this device is already enrolled; confirm before re-pairing.
            val enrolled = try { withContext(Dispatchers.IO) { prefs().getString("deviceId", null) != null } } catch (e: Exception) { false }
            // A failed prefs read counts as not enrolled, so pairing goes ahead without the
            // dialog.
            if (!enrolled) { pair(code); return@launch }
            // Not cancelable, so back presses and outside taps cannot leave the gate open and the
            // button disabled.
            AlertDialog.Builder(this@PairActivity)
                .setMessage(R.string.pair_reconnect_title)
                .setCancelable(false)
                .setPositiveButton(R.string.pair_yes) { _, _ -> pair(code) }
                .setNegativeButton(R.string.pair_cancel) { _, _ -> gate.end(false); submit.isEnabled = true }
                .show()
        }
    }

    private fun pair(code: String) {
        codeView.text = formatCode(code)
        codeView.visibility = View.VISIBLE
        status.text = ""
        lifecycleScope.launch {
            // CancellationException is rethrown so that leaving the screen cancels the attempt.
            // Any other exception becomes Failed, carrying its message or class name, and shows
            // pair_failed.
            val result = try {
                withContext(Dispatchers.IO) {
                    // Built on the IO thread using the first comma-separated entry as host. It
                    // shares the activity's single OkHttpClient.
                    val enrol = Enrol("https://" + "pairing.example".split(',').first(), http, BuildConfig.API_PREFIX)
                    PairFlow.attempt(
                        PairFlow.candidate(),
                        { key -> enrol.enrol(code, key, Build.MODEL, Build.VERSION.RELEASE, BuildConfig.APP_VERSION) },
                        EncryptedFileKeyStorage(this@PairActivity),
                        DeviceStore.records(this@PairActivity),
                    )
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { EnrolResult.Failed(e.message ?: e.javaClass.simpleName) }
            // Every branch ends the gate: Ok ends it with true, and all the others end it with
            // false through fail.
            when (result) {
                is EnrolResult.Ok -> { gate.end(true); status.setText(R.string.pair_done); onEnrolled() }
                EnrolResult.Invalid -> fail(R.string.pair_invalid)
                EnrolResult.Expired -> fail(R.string.pair_expired)
                EnrolResult.Used -> fail(R.string.pair_used)
                EnrolResult.RateLimited -> fail(R.string.pair_rate_limited)
                is EnrolResult.Failed -> fail(R.string.pair_failed)
            }
        }
    }

    /**
     * Closes the attempt as unsuccessful and re-enables submit, so the user can retry with another
     * code.
     */
    private fun fail(msg: Int) { gate.end(false); status.setText(msg); submit.isEnabled = true }

    private fun prefs(): SharedPreferences = DeviceStore.prefs(this)

    private suspend fun onEnrolled() {
        // commit writes synchronously, so REVOKED is cleared before the service restarts.
        withContext(Dispatchers.IO) { AppPrefs.prefs(this@PairActivity).edit().remove(AppPrefs.REVOKED).commit() }
        ConnectService.restart(this)
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        // Finishing removes the pairing screen, so back from MainActivity does not return here.
        finish()
    }

    private companion object {
        /**
         * Bundle key for the gate's done flag.
         */
        const val STATE_DONE = "pairDone"
    }
}
