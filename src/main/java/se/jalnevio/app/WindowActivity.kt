/*
 * Hosts one JalnevioWebView in a full-screen window that shows a page, shows a retry view, or
 * closes and hands a result back to its caller. onCreate reads the "METHOD", "EXIT" and "URL"
 * extras, then delays the view wiring and the first load by 50 ms on the UI handler. Web view
 * callbacks set two volatile flags, and updateProgress turns them into handler messages that
 * switch the ViewFlipper between content and retry. In SIGN_IN mode, a page load that finds the
 * user signed in starts a cache refresh, and onCacheUpdate then either finishes with RESULT_OK or
 * reloads the sign-in URL. Link taps pass through CommandHandler, whose action decides whether to
 * close, open another activity or return false.
 */
package se.jalnevio.app

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import se.jalnevio.app.JalnevioWebView.WebContentType
import se.jalnevio.app.common.AppCommand
import se.jalnevio.app.common.BaseActivity
import se.jalnevio.app.common.CommandAction
import se.jalnevio.app.common.CommandHandler
import se.jalnevio.app.common.Logger
import se.jalnevio.app.common.WindowIntentBuilder.WindowIntentType
import se.jalnevio.app.impl.FileSystemCacheStorage
import se.jalnevio.app.impl.JalnevioWebChromeClient

class WindowActivity : BaseActivity() {
    companion object {

        /**
         * Message codes for mUiHandler.what; fireEvent is the only sender, and codes not listed in
         * handleMessage are ignored there.
         */
        private const val EVENT_SHOW_CONTENT = 0
        private const val EVENT_SHOW_RETRY = 2
        private const val EVENT_SET_TITLE = 3
    }

    var webTitle: TextView? = null
    private var navigationTopBar: LinearLayout? = null
    private var webViewContent: JalnevioWebView? = null
    private var intentType: WindowIntentType? = null
    private var cacheStorage: CacheStorageInterface? = null
    private var showCardButton: ImageButton? = null
    private var switcher: ViewFlipper? = null
    private var exitButton: ImageButton? = null
    private var exitButtonClickArea: FrameLayout? = null
    private var showCardsClickArea: LinearLayout? = null
    private var retryButtonClickArea: LinearLayout? = null
    private val logTag = this.javaClass.name

    /**
     * Starts true. loadUrlContent and a signed-in page both set it to false, and bgOnPageLoading
     * copies pageLoaded into it only for this activity's own web view.
     */
    @Volatile
    private var loadedOkContent = true

    /**
     * Set only by bgOnPageFailed for the activity's own web view and cleared only by retry(), so
     * the retry view wins in updateProgress until a retry runs.
     */
    @Volatile
    private var errorFromContent = false

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for an activity, so every branch below touches views on the UI thread.
     */
    private val mUiHandler = object : Handler() {
        private val retryTask = Runnable { retry() }

        override fun handleMessage(msg: Message) {
            Logger.d(logTag, "event:${msg.what}")
            when (msg.what) {
                EVENT_SHOW_CONTENT -> {
                    // Child 0 of profileSwitcher is the web content and child 1 is the retry view.
                    switcher?.displayedChild = 0
                }
                EVENT_SHOW_RETRY -> {
                    webTitle?.text =""
                    switcher?.displayedChild = 1
                    // A failure event schedules a retry after 4000 ms in place of one still pending.
                    // Repeated failures therefore keep retrying for as long as the activity lives.
                    removeCallbacks(retryTask)
                    postDelayed(retryTask, 4000)
                }
                EVENT_SET_TITLE -> {
                    webTitle?.text = msg.obj as String
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        cacheStorage = FileSystemCacheStorage(filesDir)
        setContentView(R.layout.activity_main)
        webTitle = findViewById(R.id.webTitle)
        navigationTopBar = findViewById(R.id.navigationTopBar)
        webViewContent = findViewById(R.id.webViewContent)
        webViewContent?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        val i: Intent = intent
        val strType: String? = i.getStringExtra("METHOD")
        // Resolves to null when the extra is missing or matches no enum name; a null type gets
        // neither the sign-in handling nor any back-press action.
        intentType = WindowIntentType.values().find { it.name == strType }
        showCardButton = findViewById(R.id.cardButtonGfx)
        showCardsClickArea = findViewById(R.id.cardButton)
        if (intentType == WindowIntentType.SIGN_IN) {
            navigationTopBar?.visibility = View.GONE
        }
        // With no stored card URL, the card graphic and its click area are both hidden, so the
        // listeners set later can't be reached.
        if (appState.getCookie("app-card-url-1").isEmpty()) {
            showCardButton?.visibility = View.GONE
            showCardsClickArea?.visibility = View.GONE
        }

        // Views found inside this block stay null for the first 50 ms. Events handled before then
        // change nothing, because every access is a safe call.
        mUiHandler.postDelayed({
            webTitle?.typeface =
                Typeface.createFromAsset(assets, "DroidSans-Bold.ttf")
            webViewContent?.init(appState, this, WebContentType.WINDOW)
            switcher = findViewById(R.id.profileSwitcher)
            exitButton = findViewById(R.id.exitButtonGfx)
            exitButtonClickArea = findViewById(R.id.exitButton)
            retryButtonClickArea = findViewById(R.id.retryButton)

            // The card URL is read again at click time, so a cookie that changes after onCreate is
            // still picked up.
            val cardScanHandler = View.OnClickListener {
                val url = appState.getCookie("app-card-url-1")
                val cmd = AppCommand.parseUrl(url)
                handleUserAction(webViewContent, url, cmd)
            }
            showCardsClickArea?.setOnClickListener(cardScanHandler)
            showCardButton?.setOnClickListener(cardScanHandler)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // BaseActivity.themeColor falls back to "#10A5C5" when the setting is missing or
            // malformed.
            window.statusBarColor = themeColor
            navigationTopBar?.setBackgroundColor(themeColor)

            val closeWindowHandler = View.OnClickListener {
                finish()
                overridePendingTransition(0, R.anim.bottom_slide_out)
            }

            // EXIT defaults to true. When it is false, only the click area becomes INVISIBLE,
            // which keeps its layout space.
            val isClosable = i.getBooleanExtra("EXIT", true)

            exitButtonClickArea?.setOnClickListener(closeWindowHandler)
            exitButton?.setOnClickListener(closeWindowHandler)
            exitButtonClickArea?.visibility = if (isClosable) View.VISIBLE else View.INVISIBLE

            // A missing URL still clears loadedOkContent in loadUrlContent, but no page is loaded.
            i.getStringExtra("URL").apply {
                loadUrlContent(this)

            }
        }, 50)
    }

    /**
     * Hides the web view while it reloads and shows it again 1000 ms later. The error flag is
     * cleared first, so a new failure can bring the retry view back.
     */
    private fun retry() {
        webViewContent?.visibility = View.INVISIBLE
        webViewContent?.retry()
        errorFromContent = false
        mUiHandler.postDelayed({
            webViewContent?.visibility = View.VISIBLE
        }, 1000)
    }

    /**
     * Takes a message from the handler's pool and sets obj only when data is given, so events with
     * no payload carry no obj.
     */
    private fun fireEvent(event: Int, data: Any? = null) {
        mUiHandler.obtainMessage().apply {
            what = event
            if (data != null) obj = data
            mUiHandler.sendMessage(this)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Request 7 is a file pick. On RESULT_OK with no data URI it falls back to
        // JalnevioWebChromeClient.TEMP_PHOTO_URI. Any other result code passes null.
        if (requestCode == 7) {
            val results = when {
                resultCode == RESULT_OK -> {
                    val result = data?.dataString

                    when {
                        result != null -> arrayOf(Uri.parse(result))
                        else -> JalnevioWebChromeClient.TEMP_PHOTO_URI?.let { arrayOf(it) }
                    }
                }
                else -> null
            }
            webViewContent?.onFileBrowseResult(results)
        } else {
            // Request code 0 comes from the OPEN_RESULT_INTENT branch. If the returned URL parses
            // to CONTENT_VIEW, it is passed up to the caller as RESULT_OK and this window closes;
            // any other result is ignored.
            if (resultCode == RESULT_OK && requestCode == 0 && data != null) {
                if (data.hasExtra("URL")) {
                    val url = data.getStringExtra("URL")

                    if (AppCommand.parseUrl(url) == AppCommand.CONTENT_VIEW) {
                        val i = Intent(this, MainActivity::class.java)
                        i.putExtra("URL", url)
                        setResult(RESULT_OK, i)
                        finish()
                        overridePendingTransition(0, R.anim.bottom_slide_out)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // SIGN_IN and URL both close the window. Any other type, including null, ignores the back
        // press.
        when (intentType) {
            WindowIntentType.SIGN_IN -> {
                // RESULT_FIRST_USER is neither RESULT_OK nor RESULT_CANCELED.
                setResult(RESULT_FIRST_USER)
                finish()
            }
            WindowIntentType.URL -> {
                finish()
                overridePendingTransition(0, R.anim.bottom_slide_out)
            }
            else -> {
            }
        }
    }

    override fun bgOnPageLoading(view: JalnevioWebView?, url: String?, title: String?, pageLoaded: Boolean) {
        if (view == webViewContent) {
            loadedOkContent= pageLoaded
        }

        // In sign-in mode, every finished page records its URL as the current domain. Once the
        // user counts as signed in, loadedOkContent is forced to false so the page stays hidden,
        // the title is cleared and a forced cache refresh is posted; onCacheUpdate finishes the
        // flow.
        if (pageLoaded) {
            if (intentType == WindowIntentType.SIGN_IN) {
                appState.currentDomainUrl = url!!
                if (appState.isUserSignedIn) {
                    logAuthenticationEvent(true)
                    loadedOkContent = false
                    fireEvent(EVENT_SET_TITLE, "")
                    mUiHandler.post { appState.refreshCache(true) }
                }
            }
        }

        updateProgress()
    }

    override fun bgOnPageFailed(view: JalnevioWebView?, errorCode: Int, description: String?, failingUrl: String?) {
        if (view == webViewContent) {
            errorFromContent = true
        }
        updateProgress()
    }

    /**
     * Both flags are read once into locals. For example, loaded=true and failed=false shows
     * content; failed=true shows retry whatever loaded is; loaded=false and failed=false sends
     * nothing, so the current child stays.
     */
    private fun updateProgress() {

        val allLoadedOk = loadedOkContent
        val someFailed = errorFromContent

        Logger.d(logTag, "updateProgress: allLoadedOk:$allLoadedOk someFailed:$someFailed")

        when {
            allLoadedOk && !someFailed -> {
                fireEvent(EVENT_SHOW_CONTENT)
            }
            someFailed -> {
                fireEvent(EVENT_SHOW_RETRY)
            }
        }
    }

    private fun loadUrlContent(url: String?) {
        loadedOkContent = false
        url?.apply {
            webViewContent?.loadUrl(this)

        }
    }

    /**
     * In sign-in mode the work is posted to the handler, and the title is blanked once the user is
     * signed in, matching bgOnPageLoading. view and its url must be non-null there.
     */
    override fun bgOnReceivedTitle(view: JalnevioWebView?, title: String?) {
        if (intentType == WindowIntentType.SIGN_IN) {
            mUiHandler.post {
                appState.currentDomainUrl = view!!.url!!
                if (appState.isUserSignedIn) {
                    fireEvent(EVENT_SET_TITLE, "")
                    loadedOkContent= false
                } else {
                    fireEvent(EVENT_SET_TITLE, title)
                }
            }
        } else {
            fireEvent(EVENT_SET_TITLE, title)
        }
    }


    override fun handleUserAction(view: JalnevioWebView?, url: String?, cmd: AppCommand?): Boolean {
        // A null URL is treated as "" for the domain check, the log and CommandHandler.
        var url = url
        if (url == null) {
            url = ""
        }

        if (intentType == WindowIntentType.SIGN_IN) {
            val loweredUrl = url.lowercase()
            // During sign-in, only URLs containing ".jalnevio." update the current domain.
            if (loweredUrl.contains(".jalnevio.")) {
                appState.currentDomainUrl = url
            }
        }

        Logger.d(this.logTag + "-winHandleUserAction", url)
        // The builder is handed the app state, this activity, the URL, the source web view and the
        // command already parsed, and it yields the action to run.
        val action = CommandHandler
                .handle(appState, this, url)
                .from(view)
                .using(cmd)
                .commandAction

        when (action.action) {
            CommandAction.ActionType.CLOSE -> {
                finish()
                overridePendingTransition(0, R.anim.bottom_slide_out)
            }
            CommandAction.ActionType.CLOSE_WITH_RESULT -> {
                setResult(RESULT_OK, action.intent)
                finish()
                overridePendingTransition(0, R.anim.bottom_slide_out)
            }
            CommandAction.ActionType.OPEN_INTENT -> {
                // Throwables from startActivity, such as no matching activity, are logged. The
                // transition is still applied.
                try {
                    startActivity(action.intent)
                } catch (e: Throwable) {
                    Logger.w(this.logTag + "handleUserAction", "Could not open $url: $e")
                }
                overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay_animation)
            }
            // Request code 0 ties this launch to the branch in onActivityResult. A null intent
            // does nothing, with no transition.
            CommandAction.ActionType.OPEN_RESULT_INTENT -> {
                action.intent?.let {
                    startActivityForResult(it, 0)
                    overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay_animation)
                }
            }
            // Signs out and closes the window with no result set.
            CommandAction.ActionType.SIGN_OUT -> {
                appState.signOut()
                finish()
            }
            // OPEN_SELF is the only action that returns false, and it skips updateProgress; every
            // other branch returns true.
            CommandAction.ActionType.OPEN_SELF -> {
                return false
            }
            else -> {
                Logger.d(this.logTag + "handleUserAction", "Command not supported $url")
            }
        }

        updateProgress()
        return true
    }

    override fun onRoleChange() {}

    /**
     * Only sign-in windows react. A failed refresh reloads the sign-in URL, which clears
     * loadedOkContent again so the content stays hidden until the next load.
     */
    override fun onCacheUpdate(success: Boolean) {
        if (intentType == WindowIntentType.SIGN_IN) {
            if (success) {
                val i = Intent(this@WindowActivity, MainActivity::class.java)
                i.putExtra("loggedin", "yes")
                setResult(RESULT_OK, i)
                finish()
                overridePendingTransition(0, R.anim.bottom_slide_out)
            } else {
                loadUrlContent(appState.getSignInUrl(true))
            }
        }
    }

    /**
     * Null URLs and data: URLs get null. Any other URL is looked up in the file-system cache under
     * the current cache folder name.
     */
    override fun onOverrideRequest(view: JalnevioWebView?, url: String?): WebResourceResponse? {
        return when {
            url != null && !url.startsWith("data:")  ->{
                cacheStorage?.getContent(appState.currentCacheFolderName, url)
            }
            else -> {null}
        }
    }

    /**
     * Builds "_userauth.sign_in" or "_userauth.auth_fail", then creates, records and submits the
     * event. If the manager or its analytics client is null, the safe calls skip all three steps.
     */
    private fun logAuthenticationEvent(success: Boolean) {
        var eventType = "_userauth."
        eventType += if (success) {
            "sign_in"
        } else {
            "auth_fail"
        }
        val pinpointManager = JalnevioApplication.getPinpointManager(applicationContext)
        val event = pinpointManager?.analyticsClient?.createEvent(eventType)
        pinpointManager?.analyticsClient?.recordEvent(event)
        pinpointManager?.analyticsClient?.submitEvents()
    }
}
