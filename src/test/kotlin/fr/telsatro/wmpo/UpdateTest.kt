package fr.telsatro.wmpo

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.format.DateUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @get:Rule
    val release = TemporaryFolder()

    private var server: UpdateServer? = null
    private val apk = Random.nextBytes(200_000)
    private val prefs get() = app.getSharedPreferences("app", 0)

    private fun serve(versionCode: Int) {
        release.newFile("latest.json").writeText(
            """{"versionCode": $versionCode, "versionName": "0.7.0", "releaseNotes": "Plus de cartes.", "apkUrl": "apk/wmpo.apk"}""")
        release.newFolder("apk").resolve("wmpo.apk").writeBytes(apk)
        server = UpdateServer(release.root, File(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray())
    }

    @After
    fun stopServer() {
        server?.close()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    /** Launched just after a check, so no automatic one is due, on a page whose bridge is trusted. */
    private fun launchChecked(): ActivityController<MainActivity> {
        prefs.edit().putLong("lastUpdateCheck", System.currentTimeMillis()).apply()
        return launch().also {
            it.get().finishPage(PULLS)
            shadowOf(it.get()).clearNextStartedActivities()
        }
    }

    private fun toastAfterCheck(): String {
        val activity = launchChecked().get()
        ShadowToast.reset()
        activity.bridge.checkForUpdate()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun manualCheckToastsUpToDateOrFailure() {
        assertTrue(toastAfterCheck().startsWith("Vérification impossible"))
        serve(BuildConfig.VERSION_CODE)
        assertEquals("Application à jour (version 0.6.0).", toastAfterCheck())
    }

    @Test
    fun newerReleaseInstallsAfterPermissionRoundTrip() {
        serve(BuildConfig.VERSION_CODE + 1)
        val controller = launchChecked()
        val activity = controller.get()
        activity.bridge.checkForUpdate()
        waitFor { latestDialog != null }
        assertTrue(shadowOf(latestDialog).message.startsWith("Plus de cartes."))

        latestDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun downloadEndingAfterDestroyLeavesTheWindowAlone() {
        serve(BuildConfig.VERSION_CODE + 1)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val controller = launchChecked()
        val before = Thread.getAllStackTraces().keys
        controller.get().bridge.checkForUpdate()
        waitFor { latestDialog != null }
        latestDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask()
        controller.pause().stop().destroy()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("pool-") }.forEach { it.join(10_000) }
        idle()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun backgroundCheckNotifiesAndItsTapOpensDialog() {
        serve(BuildConfig.VERSION_CODE + 1)
        val controller = launchChecked()
        controller.get().bridge.onLoopRunning(true)
        idle()
        controller.pause()
        prefs.edit().remove("lastUpdateCheck").apply()
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.getNotification(2) != null }
        assertTrue(latestDialog == null)

        controller.newIntent(shadowOf(notifications.getNotification(2).contentIntent).savedIntent)
        waitFor { latestDialog != null }
        assertTrue(shadowOf(latestDialog).title.contains("0.7.0"))
    }

    @Test
    fun checkIsDueOnlyAfterTheInterval() {
        val updater = Updater(app)
        val hour = DateUtils.HOUR_IN_MILLIS
        prefs.edit().putLong("lastUpdateCheck", System.currentTimeMillis() - 5 * hour).apply()
        assertFalse(updater.isDue())
        prefs.edit().putLong("lastUpdateCheck", System.currentTimeMillis() - 6 * hour - 1000).apply()
        assertTrue(updater.isDue())
    }
}
