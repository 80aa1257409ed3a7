/*
 * A WebView subclass that wraps each page load with a timeout and passes page events on to the
 * host activity set in init. loadUrl clears the failure flags, arms a one-shot Timer and starts
 * the load. A page finish or a failure clears loadTimeout and cancels the timer; otherwise the
 * timer reports a timeout through mHandler and loadHasFailed. Most host callbacks run on
 * backGroundQueue, which starts with the view and on onResume and stops on onPause. init must be
 * called before loading, because configureWebView dereferences hostActivity with !!.
 */
package se.jalnevio.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView

import java.util.Timer
import java.util.TimerTask

import se.jalnevio.app.common.AppCommand
import se.jalnevio.app.common.Logger
import se.jalnevio.app.impl.BackgroundHandlerThread
import se.jalnevio.app.impl.JalnevioWebChromeClient
import se.jalnevio.app.impl.JalnevioWebViewClient

class JalnevioWebView: WebView {
    /**
     * configureWebView chooses settings from this type: CARD gets software layering and
     * cache-first loading, CONTENT gets focus handling on touch, and WINDOW or null gets the
     * default cache mode.
     */
    enum class WebContentType {
        CONTENT, WINDOW, CARD
    }

    private val logTag = javaClass.name
    private val backGroundQueue = BackgroundHandlerThread("WebViewBackGroundThread")
    private var mWebChromeClient: JalnevioWebChromeClient? = null
    private var webViewClient: JalnevioWebViewClient? = null;

    private var appState : JalnevioApplication? = null;
    private var hostActivity : JalnevioActivityInterface? = null

    /**
     * The message code that mHandler treats as a timeout; messages with any other what value are
     * ignored.
     */
    private var eventTimeout = 0
    /**
     * Carries the timeout from the Timer thread to the looper of the thread that built the view,
     * then reports it as error code -2 with the description "Timeout".
     */
    private var mHandler: Handler? = object: Handler() {
        override fun handleMessage(msg: Message) {
            if( msg.what == eventTimeout ) {
                loadHasFailed(true, -2, "Timeout", currentUrl)
            }
        }
    }

    /**
     * Runs on the Timer thread and sends the timeout message only while loadTimeout is still true,
     * so a load that has already finished or failed is not reported twice.
     */
    private var timeTask: TimerTask? = object : TimerTask() {
        override fun run() {
            if( loadTimeout ) {
                Logger.d(logTag + "-onReceivedError", "Timeout: " + currentUrl)
                mHandler!!.sendMessage(mHandler!!.obtainMessage(eventTimeout))
            }
        }
    }

    private var timer: Timer? = null
    private var loadFailed: Boolean = false
    /**
     * Set to true by loadUrl and set back to false by onPageFinished's background task or by
     * loadHasFailed; the timer task reads it to decide whether the load is still pending.
     */
    var loadTimeout: Boolean = false
    var currentUrl: String = ""
    var webContentType: WebContentType? = null

    constructor(context: Context): super(context) {
        backGroundQueue.start()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        backGroundQueue.start()
    }

    override fun onResume() {
        super.onResume()
        backGroundQueue.start()
    }

    override fun onPause() {
        super.onPause()
        backGroundQueue.stop()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas);
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

    override fun loadUrl(url: String) {
        Logger.d(logTag + "-loadUrl", url);
        // The state is reset before the load starts so that flags from a previous load cannot
        // suppress this load's timeout.
        loadFailed = false
        loadTimeout = true
        currentUrl = url
        try {
            timer = Timer()
            // A TimerTask runs only once, so each load schedules a new one that runs timeTask.
            timer!!.schedule(object : TimerTask() { override fun run() = timeTask!!.run() }, Constants.TIMER_WEB_LOAD_TIMEOUT.toLong())
        } catch (ex: Throwable) {}
        super.loadUrl(url)
    }

    fun retry() {
        // Goes through loadUrl, so the flags are reset and a fresh timeout is armed for the same
        // URL.
        loadUrl(currentUrl)
    }

    fun init(app: JalnevioApplication?, activity: JalnevioActivityInterface?, contentType: WebContentType?) {
        appState = app
        hostActivity = activity
        webContentType = contentType

        // configureWebView needs hostActivity to be non-null; a null activity throws here.
        configureWebView()
    }

    private fun configureWebView() {
        webViewClient = JalnevioWebViewClient(this)
        mWebChromeClient = JalnevioWebChromeClient(hostActivity!!, this)

        setWebViewClient(webViewClient!!)
        setWebChromeClient(mWebChromeClient)

        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // This is null when no application was given, and it is passed on unchanged as the
        // geolocation database path.
        val cacheDirPath = appState?.getCacheDir()?.absolutePath

        with(settings) {
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            setGeolocationDatabasePath(cacheDirPath)
            setGeolocationEnabled(true)
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            setSavePassword(false)
            setSupportZoom(false)
            builtInZoomControls = false
        }

        if( webContentType == WebContentType.CARD ) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        when(webContentType) {
            WebContentType.CARD -> {
                settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK }
            WebContentType.CONTENT -> {
                requestFocus(View.FOCUS_DOWN)
                // Take focus on touch so that input fields can receive it
                setOnTouchListener(OnTouchListener { v, event ->
                    when (event!!.action) {
                        // The listener always returns false, so the WebView still handles every
                        // touch itself, including scrolling and taps.
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v!!.hasFocus()) {
                            v.requestFocus()
                        }
                    }
                    false
                })
            }
            else -> {
                settings.cacheMode = WebSettings.LOAD_DEFAULT
            }
        }
    }

    private fun cancelTimer() {
        try {
            if( timer != null ) {
                timer!!.cancel()
            }
        } catch (ex: Throwable) {}
    }

    fun loadHasFailed(timeout: Boolean, errorCode: Int, description: String?, failingUrl: String?) {
        // Clearing loadTimeout before cancelling the timer means that a timer task which is
        // already running sends no second failure.
        loadFailed = true
        loadTimeout = false
        cancelTimer()
        hostActivity?.bgOnPageFailed(this, errorCode, description, failingUrl)
    }

    fun onPageFinished(view: WebView?, url: String?) {
        if( view == null ) {
            return
        }

        // The title is read on the calling thread before the work moves to the background queue.
        val title = view.title
        backGroundQueue.runInBackground {
            Logger.d(logTag + "-onPageFinished", url.toString())
            hostActivity?.bgOnPageLoading(view as JalnevioWebView, url, title, true)
            // The timeout is cleared only after the host has been told the load finished, so it
            // stays armed until the queue runs this task.
            loadTimeout = false
            cancelTimer()
        }

        if( hostActivity != null ) {
            // The title is reported on the calling thread right away; onReceivedTitle sends it
            // through the background queue instead.
            hostActivity?.bgOnReceivedTitle(view as JalnevioWebView, view.title)
        }

        if( view.hasFocus() == false ) {
            view.requestFocus(View.FOCUS_DOWN)
        }
    }

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        val title = view?.getTitle()
        backGroundQueue.runInBackground {
            Logger.d(logTag + "-onPageStarted", url.toString())
            // The false flag marks the start of a load, and onPageFinished passes true for the
            // same host callback.
            hostActivity?.bgOnPageLoading(view as JalnevioWebView, url, title, false)
        }
    }

    fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        backGroundQueue.runInBackground {
            Logger.d(logTag + "-onReceivedError", "Ec: " + errorCode + ", Desc: " + description + ", Url: " + failingUrl)
            loadHasFailed(false, errorCode, description, failingUrl);
        }
        // The load is stopped on the calling thread at once, while the failure report waits its
        // turn on the background queue.
        stopLoading()
    }

    fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning false lets the WebView load a null URL itself, without asking the host.
        if( url == null ){
            return false
        }

        Logger.d(logTag + "-shouldOverrideUrlLoading", url)
        val command = AppCommand.parseUrl(url)
        // The host decides whether to intercept the URL, using the command that AppCommand parses
        // from it.
        return hostActivity!!.handleUserAction(view as JalnevioWebView, url, command)
    }

    fun onReceivedTitle(view: WebView?, title: String?) {
        backGroundQueue.runInBackground {
            hostActivity?.bgOnReceivedTitle(view as JalnevioWebView, title)
        }
    }

    fun onOverrideRequest(view: WebView?, url: String?): WebResourceResponse? {
        // A null response, which is also the result when no host is set, lets the WebView fetch
        // the resource normally.
        return hostActivity?.onOverrideRequest(view as JalnevioWebView, url)
    }

    fun onFileBrowseResult(results: Array<Uri>?) {
        // This does nothing until init has created the chrome client.
        mWebChromeClient?.onFileBrowseResult(results)
    }
}
