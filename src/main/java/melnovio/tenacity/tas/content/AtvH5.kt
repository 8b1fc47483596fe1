/*
 * Shows a web page in a WebView and lets the page read the user's token through a JavaScript
 * bridge. The address comes from the intent, and the bridge is attached only when that address's
 * host matches the configured H5 host. The page's load progress is written into a LiveData flag.
 * An observer set up after loading starts uses that flag to show or hide the loading indicator in
 * the title bar.
 */
package melnovio.tenacity.tas.content

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.lifecycle.MutableLiveData

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.selfToken

import core.SuperActivity
import core.appConfigH5Routing
import core.getColorInt
import core.printInfo

class AtvH5 : SuperActivity() {

    override val navigationBarColorDark: Int = getColorInt("#FFFFFF")

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_h5)

        // A missing extra becomes an empty string, which has no host, so no bridge is attached for
        // it.
        val url = intent.getStringExtra("url") ?: ""

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.run {
            javaScriptEnabled = true
            // An HTTPS page is never allowed to load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        // The token bridge is offered only to pages of the app's own H5 host. With no WebViewClient,
        // a link to another site leaves this screen for the system's browser.
        val h5Host = appConfigH5Routing?.let { Uri.parse(it).host }
        // The hosts must match exactly; if no routing address is configured, the bridge is never
        // added.
        if (h5Host != null && Uri.parse(url).host == h5Host) webView.addJavascriptInterface(
            AndroidJs(),
            "Android",
        )
        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                printInfo { "AtvH5 onProgressChanged $newProgress" }
                // The flag stays true for any progress below 100: 40 sets true, and 100 sets
                // false.
                loadingWeb.value = newProgress < 100
            }

        }
        webView.loadUrl(url)
        printInfo { "AtvH5 loadUrl $url" }


        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        // LiveData hands its latest value to the new observer once the screen starts, so progress
        // reported before this line is not lost.
        loadingWeb.observe(this) { isLoading ->
            topLayout.enterLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
            topLayout.loadingText.text = if (isLoading) "数据载入中" else ""
        }
    }

    /**
     * Initialized when the object is built, so it already exists when onCreate runs even though it
     * is declared after onCreate.
     */
    private val loadingWeb = MutableLiveData<Boolean>()

    class AndroidJs {

        @JavascriptInterface
        @Suppress("unused")
        fun requireToken() = selfToken

    }

}
