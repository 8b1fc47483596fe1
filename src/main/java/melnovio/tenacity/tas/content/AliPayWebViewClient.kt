/*
 * Intercepts page loads in a WebView. A URL carrying a scheme query parameter is opened by the top
 * activity as a view intent, and this client reports the load as handled.
 */
package melnovio.tenacity.tas.content

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import core.topActStartActivity

import java.net.URLDecoder

internal class AliPayWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return runCatching {
            val scheme = request.url.getQueryParameter("scheme")
            if (scheme != null) {
                // The parameter arrives URL-encoded, so it is decoded as UTF-8 before it is parsed
                // into a Uri.
                val decodeScheme = URLDecoder.decode(scheme, "UTF-8")
                topActStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(decodeScheme)))
                true
            } else super.shouldOverrideUrlLoading(view, request)
        }.getOrThrow()
    }
}
