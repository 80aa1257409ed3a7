/*
 * Forwards each of the older URL-based WebViewClient callbacks one to one to the JalnevioWebView.
 * That view decides navigation, request interception and error handling, so this class keeps no
 * state of its own.
 */
package se.jalnevio.app.impl

import android.graphics.Bitmap
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import se.jalnevio.app.JalnevioWebView

/**
 * Hands the renderer's page callbacks to the JalnevioWebView it serves. The request-based variants
 * of these callbacks call these by default.
 */
@Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
class JalnevioWebViewClient(private val webView: JalnevioWebView) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        webView.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        webView.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        webView.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * True stops WebView from loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return webView.shouldOverrideUrlLoading(view, url)
    }

    /**
     * A null response lets WebView fetch the resource over the network. A non-null one is served
     * in its place, and this is how cached card files reach the page.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return webView.onOverrideRequest(view, url)
    }
}
