package ma.dawud.connect

import android.app.Activity
import android.content.Intent
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ma.dawud.connect.service.ConnectService
import ma.dawud.connect.stubs.StubServer
import ma.dawud.connect.ui.BatteryGuideActivity
import ma.dawud.connect.ui.ConsentActivity
import ma.dawud.connect.ui.Get
import ma.dawud.connect.ui.MainActivity
import ma.dawud.connect.ui.PairActivity
import ma.dawud.connect.ui.PortalActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The README's start: the app in its host with the stand-ins, walked as a new user does along
 * LaunchFlow's routes, printing each screen's visible text. Not part of the test run (its name).
 */
@RunWith(RobolectricTestRunner::class)
class StartWalk {
    private val app = RuntimeEnvironment.getApplication()

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is EditText -> listOf("[${v.text.ifEmpty { v.hint }}]")
        v is Button -> listOf("<${v.text}>")
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun show(a: Activity, extra: List<String> = emptyList()) {
        println("\n=== ${a.javaClass.simpleName}: ${a.title}")
        (texts(a.window.decorView.findViewById(android.R.id.content)) + extra).forEach { println("  " + it.replace("\n", "\n  ")) }
    }

    /** Opens the screen [from] just started, failing unless it is [expected]. */
    private fun <T : Activity> next(from: Activity, expected: Class<T>): T = opened(from, expected).get()

    private fun <T : Activity> opened(from: Activity, expected: Class<T>): ActivityController<T> {
        var intent: Intent? = null
        waitUntil {
            intent = shadowOf(from).nextStartedActivity
            if (intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") println("  (asks for the notification permission)").also { intent = null }
            intent != null
        }
        val started = intent!!
        println("\n(${from.javaClass.simpleName} opens ${started.component?.shortClassName})")
        check(started.component?.className == expected.name) { "expected ${expected.simpleName}, got ${started.component}" }
        return Robolectric.buildActivity(expected, started).setup()
    }

    private fun portal(p: PortalActivity): WebView {
        val web = p.findViewById<WebView>(R.id.portalWeb)
        val client = shadowOf(web).webViewClient
        val shell = String(client.shouldInterceptRequest(web, Get("https://app.portal.example/portal"))!!.data.readBytes())
        client.onPageFinished(web, "https://app.portal.example/portal")
        show(p, shell.substringAfter("<body>").replace(Regex("(?s)<script.*</script>"), "").replace(Regex("<[^>]+>"), "\n")
            .lines().map { it.trim() }.filter { it.isNotEmpty() })
        return web
    }

    private fun tap(p: PortalActivity, web: WebView, link: String) {
        println("  (tap $link)")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Get(link))
    }

    @Test
    fun walk() {
        StubServer.start()
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var portal = next(fresh, PortalActivity::class.java)
        tap(portal, portal(portal), "dawud-connect://pair")
        val pair = next(portal, PairActivity::class.java)
        pair.findViewById<EditText>(R.id.codeInput).setText(StubServer.hub.newCode())
        show(pair)
        pair.findViewById<Button>(R.id.submit).performClick()
        waitUntil { pair.isFinishing }
        show(pair)
        val consent = next(next(pair, MainActivity::class.java), ConsentActivity::class.java)
        val accept = consent.findViewById<Button>(R.id.acceptButton)
        waitUntil { accept.isEnabled }
        show(consent)
        accept.performClick()
        val returning = opened(next(consent, MainActivity::class.java), BatteryGuideActivity::class.java)
        val guide = returning.get()
        show(guide)
        guide.findViewById<Button>(R.id.allowButton).performClick()
        println("  (Settings: ${shadowOf(guide).nextStartedActivity.action} granted)")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        returning.pause().stop().restart().start().resume()
        val main = next(guide, MainActivity::class.java)
        portal = next(main, PortalActivity::class.java)
        val start = shadowOf(app).nextStartedService
        check(start?.component?.className == ConnectService::class.java.name) { "the service was not started" }
        Robolectric.buildService(ConnectService::class.java, start).create().startCommand(0, 1)
        tap(portal, portal(portal), "dawud-connect://device")
        val status = next(portal, MainActivity::class.java)
        val connected = app.getString(R.string.state_connected, "Ligne 1")
        waitUntil { status.findViewById<TextView>(R.id.stateText).text.toString() == connected }
        show(status)
    }
}
