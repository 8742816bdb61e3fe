package ma.dawud.connect.ui

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ma.dawud.connect.R

/**
 * Battery-guide screen: the vendor-specific steps for this device plus the standard exemption
 * dialog. A Settings screen that cannot be opened shows a toast, never a crash.
 */
class BatteryGuideActivity : AppCompatActivity() {

    private lateinit var allow: Button

    /**
     * Reads false when the activity has no intent or the extra is absent.
     */
    private val help get() = intent?.getBooleanExtra(EXTRA_HELP, false) == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_guide)

        allow = findViewById(R.id.allowButton)
        allow.setOnClickListener { requestExemption() }

        val steps = findViewById<LinearLayout>(R.id.stepsContainer)
        // Build.MANUFACTURER is passed as reported; BrandGuide lowercases it before matching.
        BrandGuide.stepsFor(Build.MANUFACTURER).forEach { addStep(steps, it) }
    }

    /**
     * Checked on every resume, not just in onCreate, because the user comes back here from
     * Settings after possibly granting the exemption.
     */
    override fun onResume() {
        super.onResume()
        val exempt = ignoring()
        when {
            // Done: nothing on this screen is left to do, so go straight on to the main screen.
            exempt && !help -> {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            // Opened as help and already exempt: hide an action that has no effect.
            exempt -> allow.visibility = View.GONE
            else -> allow.visibility = View.VISIBLE
        }
    }

    private fun ignoring(): Boolean =
        getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)

    private fun requestExemption() {
        val exact = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        val list = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // When startFirst reports false, the user sees a toast rather than an exception.
        if (!startFirst(this, exact, list)) Toast.makeText(this, R.string.open_failed, Toast.LENGTH_SHORT).show()
    }

    private fun addStep(container: LinearLayout, step: GuideStep) {
        // 12 dp in pixels, so the spacing is the same on every screen density. At density 2.0 this
        // is 24 px, and the title's top padding is 48 px.
        val pad = (12 * resources.displayMetrics.density).toInt()

        container.addView(TextView(this).apply {
            text = step.title
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad * 2, 0, 0)
        })

        container.addView(TextView(this).apply { text = step.menuPath })

        // A step with no settings intent shows only its title and menu path, with no button.
        val intent = step.settingsIntent ?: return
        // If the vendor screen cannot be opened, fall back to the system battery optimization list.
        container.addView(Button(this).apply {
            setText(R.string.battery_open)
            setOnClickListener {
                if (!startFirst(this@BatteryGuideActivity, intent, Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
                    Toast.makeText(this@BatteryGuideActivity, R.string.open_failed, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    companion object {
        const val EXTRA_HELP = "help"
    }
}
