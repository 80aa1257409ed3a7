/*
 * When a page in the WebView asks to close its window, the hosting dialog is dismissed and the
 * event is logged.
 */
package se.jalnevio.app.impl

import android.app.Dialog
import android.webkit.WebChromeClient
import android.webkit.WebView

import se.jalnevio.app.common.Logger

class DialogWebChromeClient(private val winDialog: Dialog) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        winDialog.dismiss()
        Logger.d("WebDialog", "Window trying to close")
    }
}
