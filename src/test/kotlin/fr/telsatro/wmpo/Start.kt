package fr.telsatro.wmpo

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the app as Android does, with Robolectric as Android (not a test): mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        val url = shadowOf(activity.webView).lastLoadedUrl
        activity.finishPage(url)
        println("Page chargée : $url")
        println("Bundle injecté : ${shadowOf(activity.webView).lastEvaluatedJavascript.orEmpty().contains("__wmpoBundle")}")
        println("Permission demandée : ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")
        println("Dialogue : ${ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title }}")
    }
}
