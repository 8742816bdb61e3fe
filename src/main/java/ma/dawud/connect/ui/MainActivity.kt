package ma.dawud.connect.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ma.dawud.connect.BuildConfig
import ma.dawud.connect.R
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.service.ConnectService
import ma.dawud.connect.service.DeviceStore
import ma.dawud.connect.tunnel.ConnState
import ma.dawud.connect.tunnel.Welcome
import ma.dawud.connect.update.UpdatePolicy
import ma.dawud.connect.update.UpdateStore

/**
 * Entry screen. Routes to consent, the battery guide or the portal; otherwise
 * shows the tunnel state as a single line, together with today's data count
 * and the update offer.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var stateText: TextView
    private lateinit var pairButton: Button
    private lateinit var dataText: TextView
    private lateinit var dataWarn: TextView
    private lateinit var updateButton: Button

    private var destination: Destination? = null
    private var leaving = false
    private var routeJob: Job? = null

    /**
     * Registered as a field initializer because androidx requires result launchers to be
     * registered before the activity reaches STARTED. The permission result is ignored.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        stateText = findViewById(R.id.stateText)
        pairButton = findViewById(R.id.pairButton)
        dataText = findViewById(R.id.dataText)
        dataWarn = findViewById(R.id.dataWarn)
        updateButton = findViewById(R.id.updateButton)

        updateButton.setOnClickListener { openUpdate() }
        pairButton.setOnClickListener { startActivity(Intent(this, PairActivity::class.java)) }
        findViewById<Button>(R.id.helpButton).setOnClickListener {
            startActivity(Intent(this, BatteryGuideActivity::class.java).putExtra(BatteryGuideActivity.EXTRA_HELP, true))
        }

        lifecycleScope.launch {
            // The collector and the refresh loop are cancelled on stop and restarted on start, so
            // the endless loop below never runs while the screen is not visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    combine(ConnectService.uiState, ConnectService.uiLines, ConnectService.uiWelcome) { s, l, w -> Triple(s, l, w) }
                        .collect { (s, l, w) ->
                            render(s, l, w)
                            // A revoked or idle tunnel may change the destination, so route again
                            // at once instead of waiting for the next onResume. route() returns
                            // early once `leaving` is set.
                            if (s == ConnState.REVOKED || s == ConnState.IDLE) route()
                        }
                }
                // Refresh the data count and update offer periodically.
                launch {
                    // Refreshes once straight away so the count and update button don't wait a
                    // full interval before appearing.
                    refreshData()
                    while (true) {
                        delay(DATA_REFRESH_MS)
                        refreshData()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        route()
    }

    /**
     * Decide where to go from consent, battery optimisation, revocation and pairing,
     * then either leave for that screen or show the state here.
     */
    private fun route() {
        if (leaving) return
        // Cancel any in-flight route: rotation (or a fast resume) can call this twice, and
        // overlapping runs could each leaveFor(...) and push two stacked destinations.
        // Also leaveFor() bails once `leaving` is set, so only the first that commits wins.
        routeJob?.cancel()
        routeJob = lifecycleScope.launch {
            // Prefs and pairing reads off the main thread.
            val (consent, revoked, paired) = withContext(Dispatchers.IO) {
                val p = AppPrefs.prefs(this@MainActivity)
                Triple(p.getBoolean(AppPrefs.CONSENT, false),
                    p.getBoolean(AppPrefs.REVOKED, false), DeviceStore.isPaired(this@MainActivity))
            }
            val batteryIgnored = getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(packageName)
            // No intent, or no extra, counts as false.
            val showStatus = intent?.getBooleanExtra(EXTRA_STATUS, false) ?: false
            val dest = LaunchFlow.decide(
                consentAccepted = consent,
                ignoringBattery = batteryIgnored,
                revoked = revoked,
                paired = paired,
                showStatus = showStatus,
            )
            when (dest) {
                Destination.CONSENT -> leaveFor(ConsentActivity::class.java)
                Destination.BATTERY -> leaveFor(BatteryGuideActivity::class.java)
                Destination.PORTAL -> {
                    // The portal is reached unpaired as well, and the service is started only when
                    // a device is paired.
                    if (paired && !ConnectService.running) ConnectService.start(this@MainActivity)
                    leaveFor(PortalActivity::class.java)
                }
                else -> {
                    destination = dest
                    askNotificationsOnce()
                    // Only MAIN starts the service. The revoked and unpaired screens leave it as
                    // it is.
                    if (dest == Destination.MAIN && !ConnectService.running) ConnectService.start(this@MainActivity)
                    // Renders immediately because the collector may already have drawn an empty
                    // line while `destination` was still null, and the flows will not emit again
                    // unless their values change.
                    render(ConnectService.uiState.value, ConnectService.uiLines.value, ConnectService.uiWelcome.value)
                }
            }
        }
    }

    /**
     * Start the given screen, then finish this one. Only the first call has an effect.
     */
    private fun leaveFor(activity: Class<*>) {
        if (leaving) return
        // Set before starting the next screen so any route() or leaveFor() that runs before
        // finish() takes effect returns early.
        leaving = true
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task instead
        // of stacking a new one on top.
        startActivity(
            Intent(this, activity).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
        finish()
    }

    private fun render(state: ConnState, lines: List<String>, welcome: Welcome?) {
        // Until route() has decided, the state line stays blank and the other views are left as
        // they are.
        val dest = destination ?: run { stateText.text = ""; return }
        when (dest) {
            Destination.REVOKED -> showNotPaired(getString(R.string.state_revoked))
            Destination.UNPAIRED -> showNotPaired(getString(R.string.not_paired))
            else -> {
                // Map the connection state to a single display line.
                val line = StateLines.lineFor(state)
                // This `when` covers every StateLine, so adding a value requires a new branch
                // here.
                stateText.text = when (line) {
                    StateLine.CONNECTED -> getString(R.string.state_connected,
                        StateLines.linesText(lines, welcome?.lines ?: emptyList()))
                    StateLine.OFFLINE -> getString(R.string.state_offline)
                    StateLine.STANDBY -> getString(R.string.state_standby)
                    StateLine.REVOKED -> getString(R.string.state_revoked)
                    StateLine.CLOCK_WRONG -> getString(R.string.state_clock_wrong)
                    StateLine.UPDATE_REQUIRED -> getString(R.string.state_update_required)
                }
                // The pair button shows only for the revoked line, so the user can pair again.
                pairButton.visibility = if (line == StateLine.REVOKED) View.VISIBLE else View.GONE
                dataText.visibility = View.VISIBLE
            }
        }
    }

    private fun showNotPaired(text: String) {
        stateText.text = text
        pairButton.visibility = View.VISIBLE
        // Data count and warning are hidden along with the state.
        dataText.visibility = View.GONE
        dataWarn.visibility = View.GONE
    }

    private suspend fun refreshData() {
        val (today, overWarn) = withContext(Dispatchers.IO) {
            val c = AppPrefs.counter(this@MainActivity)
            c.today() to c.overWarn()
        }
        dataText.text = getString(R.string.data_today, StateLines.megabytes(today))
        showUpdate()
        // The warning follows dataText's visibility, so it stays hidden on the unpaired and
        // revoked screens, where showNotPaired hides the data count.
        dataWarn.visibility = if (overWarn && dataText.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    /**
     * Shows the update button when an update is pending and the screen is neither
     * unpaired nor revoked. Hidden whenever the server is not checked ([UpdatePolicy]).
     */
    private suspend fun showUpdate() {
        if (!UpdatePolicy.checksServer()) {
            updateButton.visibility = View.GONE
            return
        }
        val info = withContext(Dispatchers.IO) { UpdateStore.pending(this@MainActivity, BuildConfig.APP_VERSION) }
        val dest = destination
        val hidden = dest == null || dest == Destination.UNPAIRED || dest == Destination.REVOKED
        updateButton.visibility = if (info != null && !hidden) View.VISIBLE else View.GONE
    }

    /**
     * Opens the pending update's APK link with a VIEW intent; shows a toast if
     * nothing can handle it.
     */
    private fun openUpdate() {
        lifecycleScope.launch {
            // Re-reads the pending update at click time. If none is pending any more, the click
            // does nothing and no toast appears.
            val info = withContext(Dispatchers.IO) { UpdateStore.pending(this@MainActivity, BuildConfig.APP_VERSION) }
                ?: return@launch
            if (!startFirst(this@MainActivity, Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))) {
                Toast.makeText(this@MainActivity, R.string.open_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun askNotificationsOnce() {
        if (NotificationAsk.consume(this)) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        /** Interval between data count refreshes. */
        private const val DATA_REFRESH_MS = 5_000L
        const val EXTRA_STATUS = "ma.dawud.connect.extra.STATUS"
    }
}
