package fr.telsatro.wmpo

import android.webkit.JavascriptInterface

/**
 * Interface JS « AndroidBridge » de la page. Chaque appel est ignoré tant que la page n'est pas
 * sur wiki-masters.com, sinon il passe à l'activité sur le thread UI.
 */
class AndroidBridge(private val activity: MainActivity) {

    /** Écrit sur le thread UI, lu sur celui de la page. */
    @Volatile
    var trusted = false

    private fun post(action: MainActivity.() -> Unit) {
        if (trusted) activity.runOnUiThread { activity.action() }
    }

    @JavascriptInterface
    fun onLoopRunning(running: Boolean) = post { onLoopRunning(running) }

    @JavascriptInterface
    fun onLoopStatus(text: String) = post { onLoopStatus(text) }

    @JavascriptInterface
    fun saveFile(name: String, content: String) = post { saveFile(name, content) }

    @JavascriptInterface
    fun checkForUpdate() = post { checkForUpdate(manual = true) }
}
