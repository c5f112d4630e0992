package fr.telsatro.wmpo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

const val PULLS = "https://www.wiki-masters.com/pulls"

val app get() = RuntimeEnvironment.getApplication()

/** Started as the launcher starts it: the intent that the packaged manifest resolves to. */
fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

val Activity.webView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
val Activity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge

fun Activity.finishPage(url: String) = shadowOf(webView).webViewClient.run {
    onPageStarted(webView, url, null)
    onPageFinished(webView, url)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the executor's result has been posted to it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

val latestDialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun request(url: String, redirect: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchLoadsPullsPageThenAsksNotificationsThenBatteryOnce() {
        val activity = launch().get()
        assertEquals(PULLS, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(setOf("loop", "updates"), notifications.notificationChannels.map { it.id }.toSet())
        val permission = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permission.requestedPermissions)
        assertNull(latestDialog)

        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(-1))
        shadowOf(activity).clearNextStartedActivities()
        latestDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

        ShadowAlertDialog.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        assertNull(latestDialog)
    }

    @Test
    fun inAppHostsAndRedirectsStayOthersOpenOutside() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://accounts.google.com/o/auth")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://cdn.example/x", redirect = true)))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/page")))
        assertEquals("https://example.org/page", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@example.org", redirect = true)))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/")))
        assertEquals("Aucune application pour ouvrir ce lien.", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.webView).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        shadowOf(activity.webView).setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun bundleIsInjectedOnlyOnWikiMasters() {
        val activity = launch().get()
        activity.finishPage("https://evil.example/pulls")
        assertFalse(activity.bridge.trusted)
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)
        activity.bridge.onLoopRunning(true)
        idle()
        assertNull(shadowOf(app).nextStartedService)

        activity.finishPage(PULLS)
        assertTrue(activity.bridge.trusted)
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        val assets = listOf("content.css", "common.js", "card-detail.js", "offline.js", "content.js")
            .map { File("src/main/assets/wmpo/$it").readText() }
        val positions = listOf(JSONObject.quote(assets[0])).plus(assets.drop(1)).map { script.indexOf(it) }
        assertTrue(positions.toString(), positions[0] >= 0 && positions.zipWithNext().all { (a, b) -> a < b })
    }

    @Test
    fun loopRunsInForegroundServiceUntilStopped() {
        val controller = launch()
        val activity = controller.get()
        activity.finishPage(PULLS)
        activity.bridge.onLoopStatus("ignorée")
        activity.bridge.onLoopRunning(true)
        activity.bridge.onLoopRunning(true)
        idle()
        assertNull(notifications.getNotification(1))
        val start = shadowOf(app).nextStartedService
        assertNull(shadowOf(app).nextStartedService)
        val service = Robolectric.buildService(AutomationService::class.java, start).create().startCommand(0, 1).get()
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("Démarrage…", foreground.extras.getString(Notification.EXTRA_TEXT))

        activity.bridge.onLoopStatus("3 tirages")
        idle()
        assertEquals("3 tirages", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals("window.__wmpoWake && window.__wmpoWake()", shadowOf(activity.webView).lastEvaluatedJavascript)

        controller.newIntent(shadowOf(foreground.actions[0].actionIntent).savedIntent)
        assertEquals("window.__wmpoStop && window.__wmpoStop()", shadowOf(activity.webView).lastEvaluatedJavascript)
        activity.bridge.onLoopRunning(false)
        activity.bridge.onLoopRunning(false)
        idle()
        assertEquals(AutomationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun lostRendererStopsLoopAndReloadsFreshWebView() {
        val activity = launch().get()
        val dead = activity.webView
        activity.finishPage(PULLS)
        activity.bridge.onLoopRunning(true)
        idle()
        shadowOf(dead).webViewClient.onRenderProcessGone(dead, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertTrue(activity.webView !== dead)
        assertEquals(PULLS, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.bridge === shadowOf(dead).getJavascriptInterface("AndroidBridge"))
        assertEquals(AutomationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun exportWritesChosenDocumentAndNothingOnCancel() {
        val activity = launch().get()
        activity.finishPage(PULLS)
        val json = "[{\"name\":\"Bêta\",\"rarity\":\"Rare\"}]"
        val document = File.createTempFile("export", ".json")
        activity.bridge.saveFile("wmpo-tirages.json", json)
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/json", picker.type)
        assertEquals("wmpo-tirages.json", picker.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        assertArrayEquals(json.toByteArray(), document.readBytes())
        assertEquals("Export enregistré.", ShadowToast.getTextOfLatestToast())

        document.delete()
        activity.bridge.saveFile("autre.json", "[]")
        idle()
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        assertFalse(document.exists())
    }

    @Test
    fun uploadChooserAnswersThePage() {
        stubs.WebViewProvider.install()
        val activity = launch().get()
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(activity.webView).webChromeClient
        repeat(2) { chrome.onShowFileChooser(activity.webView, ValueCallback { answers += it?.toList() }, params) }
        assertEquals(listOf<List<Uri>?>(null), answers)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val photo = Uri.parse("content://media/photo/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(null, listOf(photo)), answers)
    }
}
