/*
 * Shows the bundled licence text and stores acceptance before opening the main screen. The text is
 * read on the IO dispatcher and shown on the main thread. Only then is the accept button enabled.
 * A tap writes the consent flag synchronously on IO, and only after that does it start
 * MainActivity and finish.
 */
package ma.dawud.connect.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ma.dawud.connect.R
import ma.dawud.connect.data.AppPrefs

/**
 * Consent screen: display the bundled licence text and require acceptance before continuing.
 */
class ConsentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)

        val text = findViewById<TextView>(R.id.licenseText)
        val accept = findViewById<Button>(R.id.acceptButton)
        // Kept off until the licence is displayed, so acceptance cannot happen before the text is
        // visible.
        accept.isEnabled = false

        lifecycleScope.launch {
            val license = withContext(Dispatchers.IO) {
                val bytes = resources.openRawResource(R.raw.license_fr).use { it.readBytes() }
                // Strips every leading U+FEFF, so an encoded byte-order mark does not appear as an
                // invisible first character.
                String(bytes, Charsets.UTF_8).trimStart { it == BOM }
            }
            text.text = license
            accept.isEnabled = true
        }

        accept.setOnClickListener {
            // Disable immediately so repeated taps do not start several writes and navigations.
            accept.isEnabled = false
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // commit() blocks until the write completes, so the flag is stored before
                    // navigation runs.
                    AppPrefs.prefs(this@ConsentActivity).edit().putBoolean(AppPrefs.CONSENT, true).commit()
                }
                startActivity(Intent(this@ConsentActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    private companion object {
        const val BOM = '\uFEFF'
    }
}
