/*
 * Sits between the web view's chrome callbacks and the app. A title is passed on unchanged, and
 * each window.open gets a fresh WebView shown inside a new Dialog. A file request starts a chooser
 * activity for a result, and the page's callback is held until the host passes the answer to
 * onFileBrowseResult. That method answers the page once and then drops the callback.
 */
package se.jalnevio.app.impl

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File

import se.jalnevio.app.JalnevioActivityInterface
import se.jalnevio.app.JalnevioWebView

/**
 * Titles go to the JalnevioWebView, window.open pop-ups open in a dialog, and the file chooser
 * picks a file or takes a photo; the host answers it through onFileBrowseResult.
 */
class JalnevioWebChromeClient(private val host: JalnevioActivityInterface, private val webView: JalnevioWebView) : WebChromeClient() {
    /**
     * Only one pick can be pending, so a second chooser replaces an unanswered callback.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onReceivedTitle(view: WebView?, title: String?) {
        webView.onReceivedTitle(view, title)
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Returning false tells WebView that no window was created.
        val context = host.getContext() ?: return false
        val dialog = Dialog(context)
        val popup = WebView(context)
        popup.settings.javaScriptEnabled = true
        popup.webViewClient = DialogWebViewClient()
        popup.webChromeClient = DialogWebChromeClient(dialog)
        dialog.setContentView(popup)
        dialog.show()
        (resultMsg?.obj as WebView.WebViewTransport).webView = popup
        // The popup must be set on the transport before this send, because the send hands it to
        // WebView to load the new window into.
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
        // Without an Activity there is nothing to start a result from, so the request is declined.
        val activity = host.getContext() as? Activity ?: return false
        filePathCallback = callback

        // The same cache file is used on every call, so a new photo overwrites the previous one.
        val photo = File(activity.cacheDir, "photo.jpg")
        // Kept in the companion so it can be read outside this instance after the chooser returns.
        // The authority must match a FileProvider in the manifest, or getUriForFile throws.
        TEMP_PHOTO_URI = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", photo)
        val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, TEMP_PHOTO_URI)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val pickFile = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        // The file picker is the main choice, and the camera is offered beside it as an extra
        // initial intent.
        val chooser = Intent.createChooser(pickFile, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePhoto))
        // WindowActivity.onActivityResult answers request code 7.
        activity.startActivityForResult(chooser, 7)
        return true
    }

    fun onFileBrowseResult(results: Array<Uri>?) {
        // A null result tells WebView the pick was cancelled.
        filePathCallback?.onReceiveValue(results)
        // Clearing the callback turns any repeated result for the same pick into a no-op.
        filePathCallback = null
    }

    companion object {
        var TEMP_PHOTO_URI: Uri? = null
    }
}
