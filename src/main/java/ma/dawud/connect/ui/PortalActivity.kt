/*
 * Hosts the portal web app full-screen in a WebView and connects it to native code through a
 * WebMessagePort. Portal-host requests are intercepted: public resources are fetched from the
 * remote origin, other paths are served from packaged assets, and anything unresolved gets an
 * empty 404. After each portal page finishes loading, a fresh message channel is installed. The
 * page then sends logout, native-screen or API requests over that channel, and the activity
 * answers with replies and events. A lifecycle-bound coroutine derives the device state from the
 * service flows and pushes it through the same port, sending it only when the value changed.
 */
package ma.dawud.connect.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ma.dawud.connect.BuildConfig
import ma.dawud.connect.R
import ma.dawud.connect.data.AppPrefs
import ma.dawud.connect.portal.BridgeReply
import ma.dawud.connect.portal.BridgeRequest
import ma.dawud.connect.portal.CacheStore
import ma.dawud.connect.portal.DeviceEvent
import ma.dawud.connect.portal.DeviceEvents
import ma.dawud.connect.portal.EncryptedTokenStorage
import ma.dawud.connect.portal.NavDecision
import ma.dawud.connect.portal.NavPolicy
import ma.dawud.connect.portal.PlainTokenStorage
import ma.dawud.connect.portal.PortalAction
import ma.dawud.connect.portal.PortalApi
import ma.dawud.connect.portal.PortalAssets
import ma.dawud.connect.portal.PortalFiles
import ma.dawud.connect.portal.ResilientTokenStorage
import ma.dawud.connect.portal.TokenStorage
import ma.dawud.connect.service.ConnectService
import ma.dawud.connect.service.DeviceStore

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Le portail en plein écran dans une WebView, relié au natif par un WebMessagePort.
 * Les requêtes API de la page passent par [PortalApi] ; les assets du portail sont
 * servis localement.
 */
class PortalActivity : AppCompatActivity() {
    private lateinit var web: WebView
    /**
     * Built lazily on first bridged call, so token storage and cache are only created once the
     * page actually talks to the API.
     */
    private val api by lazy {
        PortalApi(OkHttpClient(), PortalApi.defaultBase(), tokenStorage(),
            userAgentTag(), CacheStore.forApp(this))
    }

    /** Stockage du jeton d'auth : chiffré d'abord, avec repli sur un stockage simple. */
    private fun tokenStorage(): TokenStorage {
        // The third argument hands the wrapper a way to reset the encrypted store; when it is
        // invoked is decided by ResilientTokenStorage.
        val encrypted = EncryptedTokenStorage(this)
        return ResilientTokenStorage(encrypted, PlainTokenStorage(this)) { encrypted.reset() }
    }
    /**
     * Native end of the current channel; replaced on every portal page load and null until the
     * first one finishes.
     */
    private var port: WebMessagePort? = null

    companion object {
        private const val TAG = "NovaConnect"
        /**
         * Appended to the WebView user agent and sent as User-Agent on public fetches and API
         * calls, so all traffic carries the app version.
         */
        fun userAgentTag() = "NovaConnect/${BuildConfig.APP_VERSION}"
    }

    // Client HTTP simple (délai 30 s) pour les ressources publiques du portail.
    private val publicHttp by lazy {
        OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Sert une ressource publique non bridgée depuis l'origine du portail.
     *  Réponse 404 vide si on ne peut pas l'atteindre. */
    private fun fetchPublic(remote: String): WebResourceResponse {
        // Shared fallback for unreachable, non-2xx, body-less or failing fetches.
        val notFound = WebResourceResponse("text/plain", "utf-8", 404, "Not found", emptyMap(),
            ByteArrayInputStream(ByteArray(0)))
        return try {
            // Runs a blocking call; shouldInterceptRequest is invoked by WebView off the main
            // thread, so this does not block the UI.
            val resp = publicHttp.newCall(
                Request.Builder().url(remote).header("User-Agent", userAgentTag()).build()
            ).execute()
            val body = resp.body
            // The response is closed only on this path; on success its body stream is handed to
            // the WebView, which reads it afterwards.
            if (body == null || resp.code !in 200..299) {
                resp.close(); notFound
            } else {
                // The MIME type comes from the Content-Type header, or from the path with the
                // query removed, and parameters are dropped, e.g. "text/css; charset=utf-8"
                // becomes "text/css". Encoding is left null, and Cache-Control defaults to
                // max-age=300 when the origin sends none.
                WebResourceResponse(
                    (resp.header("content-type") ?: PortalAssets.mimeFor(remote.substringBefore('?')))
                        .substringBefore(';').trim(),
                    null, resp.code, resp.message.ifEmpty { "OK" },
                    mapOf("Cache-Control" to (resp.header("cache-control") ?: "max-age=300")),
                    body.byteStream()
                )
            }
        } catch (_: Exception) { notFound }
    }

    /**
     * Both launchers are registered as field initialisers because the Activity Result API requires
     * registration before the activity is started.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* accordé ou refusé : on le respecte */ }

    /**
     * The chooser callback is cleared before it is answered, so a late or repeated result cannot
     * reach it twice; a cancelled pick delivers null.
     */
    private val pickFiles =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = pendingFiles ?: return@registerForActivityResult
            pendingFiles = null
            cb.onReceiveValue(if (result.resultCode == RESULT_OK) PortalFiles.uris(result.data) else null)
        }
    private var pendingFiles: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portal)
        web = findViewById(R.id.portalWeb)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false; allowContentAccess = false
            // Pas de géolocalisation WebView.
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "$userAgentString ${userAgentTag()}"
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // Only requests to the portal host are intercepted; returning null lets the
                // WebView load everything else itself.
                if (request.url.host != "app.portal.example") return null  // hors portail : flux normal
                // Ressource publique non bridgée : récupérée depuis l'origine distante.
                if (request.method == "GET") {
                    // GETs that PortalAssets maps to a public remote URL are proxied; everything
                    // else on the host must resolve to a packaged asset.
                    PortalAssets.publicRemote(url, PortalApi.defaultBase().host)?.let { return fetchPublic(it) }
                }
                val res = PortalAssets.resolve(url)
                    ?: return WebResourceResponse("text/plain", "utf-8", 404, "Not found", emptyMap(),
                        ByteArrayInputStream(ByteArray(0)))
                return try {
                    // Opening the asset can throw if the mapped path is not packaged, which is
                    // turned into the same empty 404.
                    WebResourceResponse(res.mime, "utf-8", assets.open(res.assetPath))
                } catch (_: Exception) {
                    WebResourceResponse("text/plain", "utf-8", 404, "Not found", emptyMap(),
                        ByteArrayInputStream(ByteArray(0)))
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Lien vers le site (hors portail) : ouvert dans le navigateur système.
                PortalAssets.siteLink(url, PortalApi.defaultBase().host)?.let {
                    openExternal(it); return true
                }
                // Returning false keeps the load in this WebView; true means the navigation was
                // handled here, or dropped in the BLOCK case.
                return when (NavPolicy.decide(url)) {
                    NavDecision.STAY -> false                 // portail : même WebView
                    NavDecision.EXTERNAL -> { openExternal(url); true } // site externe → navigateur
                    // Only the first 80 characters of the URL are logged.
                    NavDecision.BLOCK -> { Log.w(TAG, "[PORTAL]: blocked navigation ${url.take(80)}"); true }
                    // liens du portail vers les écrans natifs
                    NavDecision.APP_PAIR -> { openScreen(Intent(this@PortalActivity, PairActivity::class.java)); true }
                    NavDecision.APP_DEVICE -> {
                        openScreen(Intent(this@PortalActivity, MainActivity::class.java)
                            .putExtra(MainActivity.EXTRA_STATUS, true)); true
                    }
                }
            }

            // Après chaque chargement du portail, on pose le pont natif.
            override fun onPageFinished(view: WebView, url: String) {
                // A new page has a fresh JavaScript context, so the previous port is useless;
                // pages outside the portal origin never receive a port.
                if (url.startsWith(PortalAssets.ORIGIN)) installPort()
            }
        }
        web.webChromeClient = PortalChrome()

        // Back dans la WebView avant de fermer.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabling this callback before re-dispatching lets the next handler, by default
                // finishing the activity, run instead of looping back here.
                if (web.canGoBack()) web.goBack() else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        web.loadUrl(PortalAssets.HOME)

        // État d'appareil poussé vers le portail via le port.
        watchDevice()

        // On demande la permission de notification ici, une seule fois.
        if (savedInstanceState == null && NotificationAsk.consume(this)) {
            // Skipped on recreation, and only requested when NotificationAsk.consume returns true.
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Pose un MessagePort entre la page et le natif (handshake via postWebMessage sur l'origine). */
    private fun installPort() {
        // Closing the old port first ensures only one native end listens at a time.
        port?.close()
        val ports = web.createWebMessageChannel()
        port = ports[0]
        port!!.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(p: WebMessagePort, message: WebMessage) {
                val data = message.data ?: return
                onPageMessage(data)
            }
        })
        // ports[0] stays native and ports[1] is transferred to the page in a message named "port",
        // targeted at the portal origin only.
        web.postWebMessage(WebMessage("port", arrayOf(ports[1])), Uri.parse(PortalAssets.ORIGIN))
        // Port ouvert : on pose immédiatement l'état d'appareil courant (s'il existe déjà).
        devicePosted = null
        deviceNow?.let { postDevice(it) }
    }

    // État d'appareil courant et dernier état publié vers le portail.
    internal var deviceNow: DeviceEvent? = null
    /**
     * Compared in postDevice to suppress duplicate sends.
     */
    private var devicePosted: DeviceEvent? = null

    /** Dérive l'état d'appareil du service (+ révocation et appairage) et le pousse au
     *  portail ; se réveille quand l'état doit basculer. */
    private fun watchDevice() {
        lifecycleScope.launch {
            // Collection stops while the activity is below STARTED and restarts on return,
            // recomputing state from scratch.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(
                    ConnectService.uiState, ConnectService.uiDownSince, ConnectService.uiUpSince,
                ) { s, d, u -> Triple(s, d, u) }.collectLatest { (s, down, up) ->
                    val revoked = withContext(Dispatchers.IO) {
                        // A failing preference read counts as not revoked.
                        try { AppPrefs.prefs(this@PortalActivity).getBoolean(AppPrefs.REVOKED, false) }
                        catch (_: Exception) { false }
                    }
                    val paired = withContext(Dispatchers.IO) {
                        DeviceStore.isPaired(this@PortalActivity) }
                    // The state can change with time alone (for example after a connection has
                    // been down long enough), so it is recomputed after each wait rather than only
                    // on flow emissions.
                    while (true) {
                        val nowMono = SystemClock.elapsedRealtime()
                        DeviceEvents.event(s, revoked, paired, down, up,
                            nowMono, System.currentTimeMillis()).also {
                            deviceNow = it; postDevice(it)
                        }
                        // Délai jusqu'à la prochaine bascule d'état, ou fin si aucune.
                        val until = DeviceEvents.msUntilDown(s, revoked, paired, down, nowMono)
                            ?: break
                        // The 50 ms margin lands just past the switch point: with until = 1200,
                        // the loop wakes at 1250 ms and the recomputed event has already switched.
                        delay(until + 50)
                    }
                }
            }
        }
    }

    /** Pousse l'état d'appareil vers la page (via le port), s'il a changé. */
    internal fun postDevice(e: DeviceEvent) {
        // Does nothing before a port exists; installPort sends deviceNow once the channel is open.
        if (port == null || e == devicePosted) return
        devicePosted = e
        post(e.toJson())
    }

    /** Route un message de la page : déconnexion, action native, requête API bridgée, ou refus. */
    private fun onPageMessage(json: String) {
        // Logout is fire-and-forget on the IO dispatcher; no reply is posted for it.
        if (BridgeRequest.isLogout(json)) {
            lifecycleScope.launch(Dispatchers.IO) { api.logout() }
            return
        }
        // Action d'appli native (ouvrir un écran), reconnue avant le routage API.
        when (PortalAction.of(json)) {
            PortalAction.OPEN_DEVICE_SCREEN,
            -> openScreen(Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_STATUS, true))
            PortalAction.IGNORED -> Log.w(TAG, "[PORTAL]: unknown action ignored")
            null -> Unit
        }
        // Any recognised or explicitly ignored action ends handling here, so it never reaches API
        // routing.
        if (PortalAction.of(json) != null) return

        val req = BridgeRequest.parse(json)
        if (req == null) {
            // refusé → réponse d'erreur pour débloquer le JS
            val id = try { JSONObject(json).optLong("id", -1) } catch (_: Exception) { -1L }
            if (id >= 0) reply(BridgeReply(id, 400, """{"error":"requête refusée"}"""))
            return
        }
        // Réseau hors thread principal ; réponse renvoyée via le port.
        lifecycleScope.launch {
            // The network call runs on IO and the coroutine resumes on the main dispatcher, so
            // posting happens from the main thread.
            val reply = withContext(Dispatchers.IO) { api.call(req) }
            // Order is fixed: a loggedIn event precedes the reply, and authRequired follows it.
            if (reply.loggedIn) post(BridgeReply.event("loggedIn"))
            reply(reply)
            if (reply.authRequired) post(BridgeReply.event("authRequired"))
        }
    }

    private fun reply(reply: BridgeReply) = post(reply.toJson())

    private fun post(json: String) {
        // Without a port the message is silently dropped, and send failures are only logged.
        try { port?.postMessage(WebMessage(json)) }
        catch (e: Exception) { Log.w(TAG, "[PORTAL]: post failed ${e.message}") }
    }

    /** Ouvre un écran natif de l'appli. */
    private fun openScreen(i: Intent) {
        // Starting an activity can throw, for example when it cannot be resolved; the failure is
        // logged by class name only.
        try { startActivity(i) }
        catch (e: Exception) { Log.w(TAG, "[PORTAL]: screen failed ${e.javaClass.simpleName}") }
    }

    private fun openExternal(url: String) {
        // A URL no installed app can open is silently ignored.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) { /* pas d'appli capable d'ouvrir l'URL */ }
    }

    /**
     * The port is closed before the WebView is destroyed so no callback arrives on a destroyed
     * view.
     */
    override fun onDestroy() { port?.close(); port = null; web.destroy(); super.onDestroy() }

    /** Dialogues JS natifs (window.alert/confirm/prompt du portail) + sélecteur de fichier. */
    private inner class PortalChrome : WebChromeClient() {
        // Ne servir ces appels que depuis notre origine.
        private fun ours(url: String?) = url != null && url.startsWith(PortalAssets.ORIGIN)

        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            // Returning true after cancel tells the WebView the call is handled, so no default
            // dialog appears for foreign origins or while finishing.
            if (!ours(url) || isFinishing) { result.cancel(); return true }
            // Dismissing an alert counts as confirmation, since alert has no negative outcome.
            AlertDialog.Builder(this@PortalActivity)
                .setMessage(message.orEmpty())
                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                .setOnCancelListener { result.confirm() }
                .show()
            return true
        }

        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            // Unlike alert, dismissing a confirm dialog resolves it as false through cancel.
            if (!ours(url) || isFinishing) { result.cancel(); return true }
            AlertDialog.Builder(this@PortalActivity)
                .setMessage(message.orEmpty())
                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                .setNegativeButton(R.string.dialog_cancel) { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }

        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
            if (!ours(url) || isFinishing) { result.cancel(); return true }
            val input = EditText(this@PortalActivity).apply {
                setText(defaultValue.orEmpty()); setSingleLine()
            }
            val frame = FrameLayout(this@PortalActivity).apply {
                // The 20 dp side padding is converted to pixels, e.g. 40 px at density 2.0.
                val p = (20 * resources.displayMetrics.density).toInt()
                setPadding(p, 0, p, 0); addView(input)
            }
            AlertDialog.Builder(this@PortalActivity)
                .setMessage(message.orEmpty()).setView(frame)
                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm(input.text.toString()) }
                .setNegativeButton(R.string.dialog_cancel) { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }

        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            // A previous chooser request still waiting is answered with null before being
            // replaced.
            pendingFiles?.onReceiveValue(null)
            pendingFiles = callback
            try {
                val intent = params.createIntent().addCategory(Intent.CATEGORY_OPENABLE)
                if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                pickFiles.launch(intent)
            } catch (e: Exception) {
                Log.w(TAG, "[PORTAL]: file picker failed ${e.javaClass.simpleName}")
                // If the picker cannot launch, the callback is answered with null immediately so
                // the page does not wait forever.
                pendingFiles = null; callback.onReceiveValue(null)
            }
            // Returning true means this activity owns the callback and will answer it through
            // pickFiles or the failure path.
            return true
        }
    }
}
