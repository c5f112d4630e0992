/*
 * Hosts one full-screen WebView that opens the start page and, after each page on the site's own
 * domain finishes, injects a bundle built from asset files: a style tag, then four scripts,
 * guarded so it runs once per document. The AndroidBridge object is handed this activity at
 * creation and is exposed to page JavaScript; its trusted flag is recomputed on every page start
 * and finish. The public methods onLoopRunning, onLoopStatus, saveFile and checkForUpdate start or
 * stop the foreground service and the periodic wake tick, open the system save dialog and run the
 * update flow. Update checks and downloads run on one background thread and post their results
 * back to the main thread, where the resumed and isFinishing/isDestroyed states decide between a
 * dialog, a notification, a toast or nothing.
 */
package fr.telsatro.wmpo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Charge wiki-masters.com dans une WebView et y injecte le bundle local (CSS + scripts).
 *
 * L'interface JS n'est de confiance que sur wiki-masters.com ; l'état de la boucle est
 * signalé au foreground service (cf. AutomationService).
 */
class MainActivity : Activity() {

    /**
     * Reassigned by createWebView after a renderer death, so code must read this field each time
     * rather than keep an older instance.
     */
    private lateinit var webView: WebView
    private lateinit var bridge: AndroidBridge
    private lateinit var updater: Updater

    /**
     * Main-thread handler that carries the wake tick chain; onDestroy clears everything posted to
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread serialises update checks and downloads, so a download queued during a check
     * waits for it; shutdownNow in onDestroy interrupts the running task.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * At most one pending file-chooser callback; a new request answers the previous one with null
     * before replacing it, and the slot is cleared once a result is delivered.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Export content held between saveFile and the REQ_SAVE_FILE result; a second saveFile before
     * that result overwrites it.
     */
    private var pendingSave: String? = null
    /**
     * Last loop state reported through onLoopRunning; it gates status updates and the wake tick.
     */
    private var loopRunning = false
    /**
     * True only between onResume and onPause; an automatic update result uses it to choose a
     * dialog or a notification.
     */
    private var resumed = false
    /**
     * In-flight guard for checkForUpdate, set before queueing the check and cleared in its
     * main-thread callback.
     */
    private var checkingUpdate = false
    /**
     * Update remembered while the user is in the install-permission settings, so onResume can
     * restart the download.
     */
    private var pendingInstall: Updater.Info? = null

    companion object {
        /**
         * Intent actions read by handleIntent, either at creation or through onNewIntent; any
         * other action is ignored.
         */
        const val ACTION_SHOW_UPDATE = "fr.example.wmpo.SHOW_UPDATE"
        const val ACTION_STOP_LOOP = "fr.example.wmpo.STOP_LOOP"

        private const val START_URL = "https://www.wiki-masters.com/pulls"

        private const val STYLESHEET = "content.css"

        /** Scripts injectés dans cet ordre, content.js en dernier. */
        private val SCRIPTS = listOf("common.js", "card-detail.js", "offline.js", "content.js")

        /** Hôtes dont la navigation reste dans la WebView. */
        private val IN_APP_HOSTS = listOf(
            "wiki-masters.com",
            "supabase.co", "supabase.com",
            "discord.com", "discordapp.com",    // connexion Discord
            "accounts.google.com"               // connexion Google
        )

        /**
         * One minute: the first tick runs one interval after the loop starts, then each tick
         * reposts itself with the same delay.
         */
        private const val WAKE_INTERVAL_MS = 60_000L

        /**
         * Request codes that tell results apart in onActivityResult and
         * onRequestPermissionsResult.
         */
        private const val REQ_NOTIFICATIONS = 1
        private const val REQ_FILE_CHOOSER = 2
        private const val REQ_SAVE_FILE = 3

        private const val TAG = "WMPO"

        /**
         * Matches the exact host or any subdomain: for "discord.com", host "cdn.discord.com"
         * matches through the ".discord.com" suffix, while "notdiscord.com" does not; a null URL
         * or a URL without a host returns false.
         */
        private fun hostMatches(url: String?, domains: List<String>): Boolean {
            val host = url?.let { Uri.parse(it).host } ?: return false
            return domains.any { host == it || host.endsWith(".$it") }
        }

        /**
         * The site's own domain and its subdomains only; this decides the bridge's trusted flag
         * and whether the bundle is injected.
         */
        private fun isWikiMasters(url: String?) = hostMatches(url, listOf("wiki-masters.com"))
    }

    /**
     * CSS posé dans une balise <style>, puis les scripts ; la garde __wmpoBundle évite une
     * double injection dans le même document.
     */
    private val injection: String by lazy {
        // Built once, on the first page finish that needs it; the result reads "if
        // (!window.__wmpoBundle) { flag = true; style IIFE; script1 ; ... script4 ; }", and the
        // flag lives on window, so a new document gets the bundle again.
        buildString {
            append("if (!window.__wmpoBundle) { window.__wmpoBundle = true;\n")
            append("(function () { var s = document.createElement('style'); s.setAttribute('data-wmpo', 'css'); s.textContent = ")
            // JSONObject.quote turns the stylesheet into a quoted JavaScript string literal,
            // escaping quotes, backslashes and line breaks.
            append(JSONObject.quote(readAsset(STYLESHEET)))
            append("; (document.head || document.documentElement).appendChild(s); })();\n")
            // The "\n;\n" separator keeps a script without a final semicolon from running into the
            // next one.
            for (script in SCRIPTS) append(readAsset(script)).append("\n;\n")
            append("}")
        }
    }

    /**
     * Reads the whole file from the wmpo folder of the assets; a missing file throws IOException
     * when the injection string is first built.
     */
    private fun readAsset(name: String) =
        assets.open("wmpo/$name").bufferedReader().use { it.readText() }

    /** Réveil périodique de la boucle JS, avec vérification des mises à jour. */
    private val wakeTick = object : Runnable {
        // The && guard makes the call a no-op when the bundle has not defined __wmpoWake, for
        // example while a page is still loading.
        override fun run() {
            webView.evaluateJavascript("window.__wmpoWake && window.__wmpoWake()", null)
            // Automatic update checks also ride on this tick, so they keep happening while the
            // activity is in the background; isDue decides whether one is actually run.
            maybeAutoCheckUpdate()
            // The tick always reposts itself; only removeCallbacks in onLoopRunning or onDestroy
            // ends the chain.
            handler.postDelayed(this, WAKE_INTERVAL_MS)
        }
    }

    /**
     * Order matters: notification channels exist before any service start, the bridge exists
     * before createWebView registers it, and the WebView exists before handleIntent may evaluate
     * the stop script.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AutomationService.ensureChannels(this)
        updater = Updater(this)
        bridge = AndroidBridge(this)
        createWebView()
        webView.loadUrl(START_URL)
        handleIntent(intent)
        requestStartupPermissions()
    }

    private fun createWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        webView = WebView(this)
        // The WebView is the whole content view; a renderer recovery calls setContentView again
        // with the new instance.
        setContentView(webView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(false)
            // La lecture média peut démarrer par script, sans geste utilisateur.
            mediaPlaybackRequiresUserGesture = false
        }

        // Cookies acceptés, y compris tiers.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, true)

        // Moteur de rendu prioritaire, même quand la WebView n'est pas visible.
        webView.setRendererPriorityPolicy(
            WebView.RENDERER_PRIORITY_IMPORTANT, /* waivedWhenNotVisible = */ false)

        // The same bridge instance is registered again on every WebView that createWebView builds,
        // so one trusted flag serves all of them.
        webView.addJavascriptInterface(bridge, "AndroidBridge")
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val scheme = request.url.scheme
                // Only http and https count: for example an accounts.google.com page stays in the
                // WebView, an example.org link opens outside unless it arrives as a redirect, and
                // mailto: always goes out.
                val inApp = scheme == "http" || scheme == "https"

                // Les redirections http(s) et les hôtes connus restent dans la WebView ;
                // tout le reste s'ouvre dans une application externe.
                return if (inApp && (request.isRedirect || hostMatches(url, IN_APP_HOSTS))) {
                    // Returning false lets the WebView load the URL itself.
                    false
                } else {
                    openExternally(request.url)
                    true
                }
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Le bridge n'est de confiance que sur wiki-masters.com.
                bridge.trusted = isWikiMasters(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Checked again with the finished URL, so the bundle only enters documents whose
                // final host is the site's domain.
                bridge.trusted = isWikiMasters(url)
                if (bridge.trusted) view.evaluateJavascript(injection, null)
            }

            // Le moteur de rendu est un processus séparé qu'Android peut tuer : on arrête la
            // boucle, on recrée une WebView neuve et on recharge la page de départ.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "Moteur de rendu perdu (crash : ${detail.didCrash()})")
                // The JavaScript loop died with the renderer, so the service is stopped before the
                // view is replaced.
                onLoopRunning(false)
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                // The new WebView gets fresh clients, settings and the same bridge, then loads the
                // start page from scratch.
                createWebView()
                webView.loadUrl(START_URL)
                return true // mort gérée : surtout ne pas fermer l'activité
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // Answers any earlier request with null so the WebView is not left waiting on it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = callback
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(params.createIntent(), REQ_FILE_CHOOSER)
                    // Returning true promises a value later through onActivityResult; false tells
                    // the WebView no chooser was shown.
                    true
                } catch (e: ActivityNotFoundException) {
                    fileChooserCallback = null
                    false
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent or an unknown action leaves the page untouched.
        when (intent?.action) {
            // Action de la notification : arrête la boucle.
            ACTION_STOP_LOOP ->
                webView.evaluateJavascript("window.__wmpoStop && window.__wmpoStop()", null)
            // L'utilisateur a touché la notif de mise à jour : on ouvre le dialogue.
            ACTION_SHOW_UPDATE -> checkForUpdate(manual = true)
        }
    }

    // ── Cycle de vie ────────────────────────────────────────────────────────
    override fun onResume() {
        super.onResume()
        // Set before maybeAutoCheckUpdate so a check started here can show a dialog instead of a
        // notification.
        resumed = true
        // Retour des réglages d'autorisation d'installation : on reprend le téléchargement.
        pendingInstall?.let {
            // If permission is still missing, the pending update is dropped and the user has to
            // start the install again.
            if (updater.canInstall()) downloadAndInstall(it) else pendingInstall = null
        }
        maybeAutoCheckUpdate()
    }

    override fun onPause() {
        resumed = false // l'activité n'est plus au premier plan → notification au lieu du dialogue
        super.onPause()
    }

    override fun onStop() {
        // Écrit les cookies sur disque.
        CookieManager.getInstance().flush()
        super.onStop()
    }

    override fun onDestroy() {
        // Destruction réelle : la boucle ne doit pas rester « en marche » dans le service.
        handler.removeCallbacksAndMessages(null)
        // Stopped here too, so the service does not keep reporting a running loop after the
        // activity is gone.
        AutomationService.stop(this)
        executor.shutdownNow()
        // The handler is cleared first, so no wake tick calls into the destroyed view.
        webView.destroy()
        super.onDestroy()
    }

    @Deprecated("Remplacé par OnBackInvokedCallback, non activé ici")
    override fun onBackPressed() {
        // Walks back through WebView history, otherwise sends the task to the background instead
        // of finishing, so the activity and its loop survive.
        if (webView.canGoBack()) webView.goBack() else moveTaskToBack(true)
    }

    private fun openExternally(uri: Uri) {
        try {
            // NEW_TASK opens the target in its own task.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Aucune application pour ouvrir ce lien.", Toast.LENGTH_SHORT).show()
        }
    }

    // ── Signaux de la boucle ────────────────────────────────────────────────
    fun onLoopStatus(text: String) {
        // Status text arriving while the loop is marked stopped is dropped, so a late message
        // cannot revive the notification.
        if (loopRunning) AutomationService.updateStatus(this, text)
    }

    fun onLoopRunning(running: Boolean) {
        // Idempotent: true then true starts the service once; true then false removes the tick and
        // stops the service.
        if (running == loopRunning) return // état inchangé : rien à faire
        loopRunning = running
        // Removing the tick before posting keeps at most one tick chain alive.
        handler.removeCallbacks(wakeTick)
        if (running) {
            AutomationService.start(this, "Démarrage…")
            handler.postDelayed(wakeTick, WAKE_INTERVAL_MS)
        } else {
            AutomationService.stop(this)
        }
    }

    // ── Export via le sélecteur de fichiers système ─────────────────────────
    fun saveFile(name: String, content: String) {
        pendingSave = content
        // Proposes the given name as the file title with a JSON MIME type; the user picks the
        // destination.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, name)
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQ_SAVE_FILE)
        } catch (e: ActivityNotFoundException) {
            pendingSave = null
            Toast.makeText(this, "Enregistrement impossible sur cet appareil.", Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("API Activity simple, sans androidx.activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQ_FILE_CHOOSER -> {
                // The waiting callback gets its answer once and is cleared so it cannot be
                // answered twice.
                fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                fileChooserCallback = null
            }
            REQ_SAVE_FILE -> {
                val content = pendingSave
                // Cleared before the checks, so a cancelled save leaves no stale content for the
                // next export.
                pendingSave = null
                val uri = data?.data
                // Writing needs RESULT_OK, a destination URI and held content; otherwise nothing
                // happens.
                if (resultCode != RESULT_OK || uri == null || content == null) return
                try {
                    contentResolver.openOutputStream(uri)?.use {
                        it.write(content.toByteArray(Charsets.UTF_8))
                    }
                    Toast.makeText(this, "Export enregistré.", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Any failure while opening or writing the stream is shown with its message.
                    Toast.makeText(this, "Échec de l'export : ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            else -> @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // ── Permissions au premier lancement ────────────────────────────────────
    private fun requestStartupPermissions() {
        // 1) Notifications (Android 13+) : le foreground service affiche l'état de la boucle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
            // The chain continues in onRequestPermissionsResult whether the user grants or denies.
            return // suite à onRequestPermissionsResult
        }
        askBatteryExemption()
    }

    @Suppress("DEPRECATION") // API Activity simple (plus de dépendance androidx.activity)
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The battery prompt follows the notification prompt regardless of its outcome.
        if (requestCode == REQ_NOTIFICATIONS) askBatteryExemption()
    }

    /**
     * Optimisation de batterie : demandée une seule fois, l'utilisateur l'accorde lui-même
     * dans le dialogue système.
     */
    private fun askBatteryExemption() {
        // Nothing to ask when the app is already exempt.
        if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) return
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        if (prefs.getBoolean("batteryAsked", false)) return
        // The flag is stored before the dialog shows, so the prompt appears at most once even if
        // dismissed.
        prefs.edit().putBoolean("batteryAsked", true).apply()

        AlertDialog.Builder(this)
            .setTitle("Fonctionnement en arrière-plan")
            .setMessage("Pour que l'automatisme continue écran éteint, autorisez l'application à ignorer l'optimisation de la batterie.")
            .setPositiveButton("Autoriser") { _, _ ->
                try {
                    startActivity(Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                } catch (e: ActivityNotFoundException) {
                    // Falls back to the general battery-optimisation list when the direct request
                    // screen is missing.
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
            .setNegativeButton("Plus tard", null)
            .show()
    }

    // ── Mises à jour ────────────────────────────────────────────────────────
    private fun maybeAutoCheckUpdate() {
        // Updater decides when an automatic check is due.
        if (!updater.isDue()) return
        checkForUpdate(manual = false)
    }

    /**
     * Vérifie en arrière-plan. Le manuel donne toujours un retour ; l'automatique passe
     * par une notification si l'activité n'est pas au premier plan.
     */
    fun checkForUpdate(manual: Boolean) {
        if (!updater.isConfigured()) {
            if (manual) toast("Mises à jour non configurées dans ce build.")
            return
        }
        // A check already in flight absorbs a new request, manual or not, with no feedback.
        if (checkingUpdate) return
        checkingUpdate = true
        executor.execute {
            // runCatching turns any exception from fetchLatest into a failure result.
            val result = runCatching { updater.fetchLatest() }
            runOnUiThread {
                // Released before the lifecycle check so the guard never stays set when the
                // activity is finishing.
                checkingUpdate = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess { info ->
                    when {
                        // Outcomes: nothing newer gives a toast only when manual; newer, automatic
                        // and in the background gives a notification; every other newer case opens
                        // the dialog.
                        !updater.isNewer(info) -> if (manual) toast("Application à jour (version ${BuildConfig.VERSION_NAME}).")
                        // Automatique + app en arrière-plan : une notification suffit.
                        !manual && !resumed -> updater.notifyAvailable(info)
                        else -> showUpdateDialog(info)
                    }
                }
                result.onFailure { e ->
                    Log.w(TAG, "Vérification de mise à jour impossible", e)
                    if (manual) toast("Vérification impossible : ${e.message}")
                }
            }
        }
    }

    private fun showUpdateDialog(info: Updater.Info) {
        // The dialog replaces any update notification already shown.
        updater.cancelNotification()
        val notes = info.releaseNotes.ifBlank { "Nouvelle version disponible." }
        AlertDialog.Builder(this)
            .setTitle("Mise à jour ${info.versionName}")
            .setMessage("$notes\n\nVersion installée : ${BuildConfig.VERSION_NAME}.\nL'automatisme s'arrêtera pendant l'installation.")
            .setPositiveButton("Installer") { _, _ -> downloadAndInstall(info) }
            .setNegativeButton("Plus tard", null)
            .show()
    }

    private fun downloadAndInstall(info: Updater.Info) {
        if (!updater.canInstall()) {
            // Remembered so onResume can restart the download once the user returns from settings.
            pendingInstall = info
            toast("Autorisez l'installation d'applications pour WM Opener.")
            startActivity(updater.unknownSourcesIntent())
            return
        }
        pendingInstall = null
        // Max is 100; each value from the download callback is posted to the main thread and
        // assigned as is.
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        // 24 dp in pixels: with density 2.0, pad is 48 px on the sides and 24 px on top.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(progress) }
        // Not cancellable, so the dialog stays until the download ends.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Téléchargement de la version ${info.versionName}")
            .setView(container)
            .setCancelable(false)
            .show()
        executor.execute {
            val result = runCatching {
                updater.download(info) { p -> runOnUiThread { progress.progress = p } }
            }
            runOnUiThread {
                // Destroyed meanwhile: its window, and the dialog's, are gone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                dialog.dismiss()
                // Installation continues in the system installer, started from the downloaded
                // file.
                result.onSuccess { apk -> startActivity(updater.installIntent(apk)) }
                result.onFailure { e ->
                    AlertDialog.Builder(this)
                        .setTitle("Échec de la mise à jour")
                        .setMessage(e.message ?: e.toString())
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }
    }

    /**
     * Long toasts for messages from the update flow.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
