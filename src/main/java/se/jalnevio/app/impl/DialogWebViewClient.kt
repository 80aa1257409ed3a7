/*
 * Returning false lets the WebView load every navigated URL itself, so links stay inside the
 * dialog.
 */
package se.jalnevio.app.impl

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class DialogWebViewClient: WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return false
    }
}
