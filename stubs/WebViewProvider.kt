// Stand-in for the WebView provider (Chromium's, which a JVM doesn't have), installed by the tests:
// only its statics' parseFileChooserResult, which WebChromeClient.FileChooserParams.parseResult calls.
package stubs

import android.app.Activity
import android.content.Intent
import java.lang.reflect.Proxy

object WebViewProvider {
    private fun implement(type: String, answer: (String, Array<Any?>) -> Any?): Any {
        val kind = Class.forName(type)
        return Proxy.newProxyInstance(kind.classLoader, arrayOf(kind)) { _, method, args -> answer(method.name, args ?: arrayOf()) }
    }

    fun install() {
        val statics = implement("android.webkit.WebViewFactoryProvider\$Statics") { name, args ->
            val data = (args.getOrNull(1) as Intent?)?.data
            if (name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val provider = implement("android.webkit.WebViewFactoryProvider") { name, _ -> if (name == "getStatics") statics else null }
        Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
            .apply { isAccessible = true }.set(null, provider)
    }
}
