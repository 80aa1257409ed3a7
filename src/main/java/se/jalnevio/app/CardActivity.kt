/*
 * Shows a card page full screen in a JalnevioWebView. It reads METHOD, URL and ORIENTATION from
 * the launching intent. If the requested orientation differs, onCreate sets it and returns without
 * building the UI, so the view is built only on a pass where the orientation already matches. Web
 * view setup and loading are posted to the UI handler. Only the CARD method loads the URL, and any
 * other value closes the card with a slide-out. Commands from the page are mapped by
 * CommandHandler to loading, closing, returning a result or starting another activity. Resource
 * requests are answered from the file-system cache folder named in appState.
 */
package se.jalnevio.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceResponse

import androidx.core.content.ContextCompat

import se.jalnevio.app.common.AppCommand
import se.jalnevio.app.common.BaseActivity
import se.jalnevio.app.common.CommandAction
import se.jalnevio.app.common.CommandHandler
import se.jalnevio.app.common.Logger
import se.jalnevio.app.common.WindowIntentBuilder
import se.jalnevio.app.impl.FileSystemCacheStorage

class CardActivity : BaseActivity() {
    private var intentType: WindowIntentBuilder.WindowIntentType? = null
    private var webViewContent: JalnevioWebView? = null
    private var cacheStorage: CacheStorageInterface? = null
    /**
     * Created during construction, so it binds to the main thread's Looper. It is used only for
     * post().
     */
    private val mUiHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the orientation check, so the cache exists even on the early-return pass.
        cacheStorage = FileSystemCacheStorage(filesDir)
        val method = intent.getStringExtra("METHOD")
        val url = intent.getStringExtra("URL")
        val orientation = intent.getIntExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // ORIENTATION defaults to portrait when the extra is missing.
        if (requestedOrientation != orientation) {
            requestedOrientation = orientation
            return
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_card)
        webViewContent = findViewById<JalnevioWebView>(R.id.webViewContent)
        webViewContent!!.setBackgroundColor(ContextCompat.getColor(this, R.color.card_bg_color))
        webViewContent!!.overScrollMode = View.OVER_SCROLL_NEVER
        // Posting defers init and loading until after onCreate and the current message have
        // finished.
        mUiHandler.post {
            webViewContent!!.init(appState, this@CardActivity, JalnevioWebView.WebContentType.CARD)
            intentType = null
            // Matches an enum name exactly, including case. No match leaves intentType null, and
            // the card closes.
            for (windowType in WindowIntentBuilder.WindowIntentType.values()) {
                if (windowType.name == method) {
                    intentType = windowType
                    break
                }
            }
            if (intentType == WindowIntentBuilder.WindowIntentType.CARD) { loadUrl(url) }
            else { finish(); overridePendingTransition(0, R.anim.bottom_slide_out) }
        }

        // Skipped on the early-return pass, so a ShowCard event is recorded only when the view is
        // built.
        logEvent()
    }

    private fun loadUrl(url: String?) {
        if (url != null) {
            webViewContent!!.loadUrl(url)
        }
    }

    override fun bgOnReceivedTitle(view: JalnevioWebView?, title: String?) {}
    override fun bgOnPageLoading(view: JalnevioWebView?, url: String?, title: String?, finished: Boolean) {}
    override fun bgOnPageFailed(
        view: JalnevioWebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {}

    override fun onCacheUpdate(success: Boolean) {}

    override fun handleUserAction(
        view: JalnevioWebView?,
        url: String?,
        cmd: AppCommand?
    ): Boolean {
        // A null url is passed on as an empty string.
        val commandAction =
            CommandHandler.handle(appState, this, url ?: "").from(view).using(cmd).commandAction
        when (commandAction.action) {
            CommandAction.ActionType.OPEN_SELF -> {
                loadUrl(commandAction.url)
            }
            CommandAction.ActionType.CLOSE -> {
                finish()
                overridePendingTransition(0, R.anim.bottom_slide_out)
            }
            CommandAction.ActionType.CLOSE_WITH_RESULT -> {
                setResult(Activity.RESULT_OK, commandAction.intent)
                finish()
                overridePendingTransition(0, R.anim.bottom_slide_out)
            }
            // Any failure to start the activity, such as no matching handler, is swallowed.
            CommandAction.ActionType.OPEN_INTENT -> try {
                startActivity(commandAction.intent)
                overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay_animation)
            } catch (exOpen: Throwable) { }
            // A null intent does nothing.
            CommandAction.ActionType.OPEN_RESULT_INTENT -> if (commandAction.intent != null) {
                startActivityForResult(commandAction.intent!!, 0)
                overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay_animation)
            }
            else -> Logger.d(
                "handleUserAction",
                "Command not supported ${url ?: ""}"
            )
        }
        // Returns true for every command, including the unsupported ones logged above.
        return true
    }

    override fun onRoleChange() {
        finish()
    }

    /**
     * Null and data: URLs are not looked up. Every other URL is read from the current cache
     * folder, and null comes back when storage is absent.
     */
    override fun onOverrideRequest(view: JalnevioWebView?, url: String?): WebResourceResponse? {
        if (url != null && !url.startsWith("data:") && cacheStorage != null) {
            return cacheStorage!!.getContent(appState.currentCacheFolderName, url)
        }
        return null
    }

    /**
     * Records a "ShowCard" event and submits it at once. This is skipped when the Pinpoint manager
     * or its analytics client is null.
     */
    private fun logEvent() {
        val pinpointManager = JalnevioApplication.getPinpointManager(applicationContext)
        pinpointManager?.let{
            pinpointManager.analyticsClient?.let { analyticsClient ->
                val showCard = analyticsClient.createEvent("ShowCard")
                pinpointManager.analyticsClient.recordEvent(showCard)
                analyticsClient.submitEvents()
            }
        }
    }
}
