/*
 * Hosts the app's main screen, a single content web view with a title bar, card buttons and a
 * retry view. It takes the view from the start intent or deep link and from user actions, and runs
 * it through a shared command handler that decides whether to load a URL in the view or open
 * another screen. Page-loading callbacks set two volatile flags that decide whether the content or
 * the retry view is shown. Every UI change from those callbacks and from the page's JavaScript
 * goes through one handler on the main thread. In-app updates and the notification permission
 * request run a short time after creation and again on resume.
 */
package se.jalnevio.app

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import se.jalnevio.app.common.AppCommand
import se.jalnevio.app.common.AppDataHelper
import se.jalnevio.app.common.BaseActivity
import se.jalnevio.app.common.CommandAction
import se.jalnevio.app.common.CommandHandler
import se.jalnevio.app.common.Logger
import se.jalnevio.app.common.WindowIntentBuilder
import se.jalnevio.app.impl.FileSystemCacheStorage
import se.jalnevio.app.api.ApiService

/**
 * Request code 0 is shared by the sign-in window and by screens opened through OPEN_RESULT_INTENT,
 * so onActivityResult handles both with the same rules.
 */
class MainActivity : BaseActivity() {
    /**
     * Set once in onCreate and read by onOverrideRequest to answer web requests from files under
     * filesDir.
     */
    private var cacheStorage: CacheStorageInterface? = null
    private val logTag = javaClass.name

    // Cached UI Elements
    private var webTitle: TextView? = null
    /**
     * Child 0 shows the web content and child 1 shows the retry view; the handler switches between
     * them.
     */
    private var switcher: ViewFlipper? = null
    private var webViewContent: JalnevioWebView? = null
    private var navigationTopBar: LinearLayout? = null
    private var retryButtonClickArea: LinearLayout? = null
    private var showCardButton: ImageButton? = null
    private var showCardsClickArea: LinearLayout? = null
    private var floatingCardButton: ImageButton? = null

    // InApp Updates
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Two separate launchers so the log tells a fresh immediate update apart from one resumed in
     * onResume.
     */
    private var appUpdateResult: ActivityResultLauncher<IntentSenderRequest>? = null
    private var appUpdateResumeResult: ActivityResultLauncher<IntentSenderRequest>? = null
    /**
     * Member type read at creation; onResume compares the stored preference against it to detect a
     * role switch made elsewhere.
     */
    private var mCurrentFlavor: String? = null
    /**
     * Nulled in onDestroy, and the async update-info listeners check for null, so a callback
     * arriving after destroy does not launch anything.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null

    // Content Status Flags
    @Volatile
    private var loadedOkContent = true
    @Volatile
    private var errorFromContent = false

    /**
     * Result launchers are registered here because the Activity Result API requires registration
     * before the activity is started; everything that needs a signed-in state or the content
     * view's init runs later on the UI handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // AppUpdate Result Handler
        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateResult = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            // handle InAppUpdate result
            Logger.w("appUpdateResult", "Result: " + result.resultCode)
        }
        appUpdateResumeResult = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            // handle InAppUpdate result
            Logger.w("appUpdateResumeResult", "Result: " + result.resultCode)
        }
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            // handle Notification permission request
            Logger.w("requestPermissionLauncher", "Granted: " + isGranted)
        }

        // File based cache for web content
        cacheStorage = FileSystemCacheStorage(filesDir)
        // Defaults to "student" when nothing is stored; onResume uses the same default, so a
        // missing key never counts as a change.
        mCurrentFlavor = appState.appSettings.getString("app-member_type", "student")

        // Inflate UI Layout
        setContentView(R.layout.activity_main)
        webTitle = findViewById(R.id.webTitle)
        switcher = findViewById(R.id.profileSwitcher)
        retryButtonClickArea = findViewById(R.id.retryButton)
        navigationTopBar = findViewById(R.id.navigationTopBar)
        showCardButton = findViewById(R.id.cardButtonGfx)
        showCardsClickArea = findViewById(R.id.cardButton)
        webViewContent = findViewById(R.id.webViewContent)
        floatingCardButton = findViewById(R.id.floatingCardButton)

        // Setup WebView
        webViewContent?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        webViewContent?.overScrollMode = View.OVER_SCROLL_NEVER
        // Exposes postMessage to page JavaScript under the name appMessageListener.
        webViewContent?.addJavascriptInterface(this, "appMessageListener")

        // Hide topbar
        navigationTopBar?.visibility = View.GONE

        // Show Floating Card Button for signed in users
        if (appState.isUserSignedIn) {
            floatingCardButton?.visibility = View.VISIBLE
        }

        // Hide Card Button if no URL is configured
        val loyaltyCardUrl = appState.getCookie("app-card-url-1")
        // An empty card cookie means no card destination, so both the icon and its larger click
        // area are hidden; the floating button is not affected by this check.
        if (loyaltyCardUrl.isEmpty()) {
            showCardButton?.visibility = View.GONE
            showCardsClickArea?.visibility = View.GONE
        }

        // Delay UI actions
        mUiHandler.postDelayed({

            // Setup title font
            webTitle?.typeface = Typeface.createFromAsset(this.assets, "DroidSans-Bold.ttf")

            // Init Content WebView
            webViewContent?.init(appState, this, JalnevioWebView.WebContentType.CONTENT)

            // Link Show Card to CardsView
            val clickShowCard = View.OnClickListener {
                // The cookie is read again on every click rather than reused from above, so a card
                // URL set after creation is picked up.
                val cardUrl = appState.getCookie("app-card-url-1")
                val cardAction = AppCommand.parseUrl(cardUrl)
                handleUserAction(webViewContent, cardUrl, cardAction)
            }
            showCardsClickArea?.setOnClickListener(clickShowCard)
            showCardButton?.setOnClickListener(clickShowCard)
            floatingCardButton?.setOnClickListener(clickShowCard)

            // Real work is here
            val intentOnCreate: Intent? = intent
            val defaultUrl = appState.defaultContentUrl
            // When the user is signed out this launches the sign-in window and skips all intent
            // routing; loading resumes from onActivityResult.
            if (assertSignedIn()) {

                // Checking and tracking CIO Push IDs
                trackCioPushOpen(intentOnCreate)

                // Transform deeplink into an openurl action with an https URL
                if (intentOnCreate != null && intentOnCreate.data != null) {
                    val data: Uri? = intentOnCreate.data
                    if (data?.scheme == "jalnevio") {
                        intentOnCreate.putExtra("ACTION", "openurl")
                        val url = data.buildUpon().scheme("https").build()
                        intentOnCreate.putExtra("URL", url.toString())
                    }
                }

                // Does user requests explicit openurl?
                if (intentOnCreate != null && intentOnCreate.hasExtra("ACTION") && intentOnCreate.getStringExtra("ACTION") == "openurl") {
                    // The default page is loaded first so the content view has a base page, and
                    // the requested URL is then given to handleUserAction.
                    loadUrlContent(defaultUrl)
                    if (intentOnCreate.hasExtra("URL")) {
                        // Let the command handler process the URL, otherwise load it directly
                        val intentUrl = intentOnCreate.getStringExtra("URL")
                        if (!handleUserAction(webViewContent, intentUrl, AppCommand.parseUrl(intentUrl))) {
                            loadUrlContent(intentUrl)
                        }
                    }
                } else if (intentOnCreate != null && intentOnCreate.data != null) {
                    // Load the intent data URL
                    loadUrlContent(intentOnCreate.data.toString())
                } else if (intentOnCreate != null && intentOnCreate.hasExtra("URL")) {
                    // Does user requests explicit openurl?
                    val intentUrl = intentOnCreate.getStringExtra("URL")
                    if (handleUserAction(webViewContent, intentUrl, AppCommand.parseUrl(intentUrl))) {
                        // Trigger the openurl with intent extra
                        loadUrlContent(intentUrl)
                    }
                } else {
                    // No explicit URL: load default content
                    loadUrlContent(defaultUrl)
                }
            }
        }, 50L)
        // Runs after the 50 ms content setup; both calls query update info asynchronously, and any
        // throw is logged so it cannot crash creation.
        mUiHandler.postDelayed({
            try {
                // Ask for Notifications Permission
                askForNotificationsPermission()

                // Install InApp Update (Immediate)
                installAppUpdate()
            } catch (t: Throwable) {
                Logger.e("Permission/Update Error", t.message.toString())
            }
        }, 200L)
    }

    /**
     * Messages go to the main-thread handler, so this may be called from any thread; obj is set
     * only for non-null data.
     */
    private fun fireEvent(event: Int, data: Any? = null) {
        val uiMessage = mUiHandler.obtainMessage()
        uiMessage.what = event
        if (data != null) {
            uiMessage.obj = data
        }
        mUiHandler.sendMessage(uiMessage)
    }

    /**
     * Logs a push-open event only when the token, the delivery ID and the TEXT extra are all
     * present; a missing one skips logging silently.
     */
    private fun trackCioPushOpen(intentOnCreate: Intent?) {
        // CIO Push Stats Tracking
        if (intentOnCreate != null) {
            val deliveryToken = intentOnCreate.getStringExtra("CIO-Delivery-Token")
            val deliveryPush = intentOnCreate.getStringExtra("CIO-Delivery-ID")
            val pushMessage = intentOnCreate.getStringExtra("TEXT")
            if (deliveryToken != null && deliveryPush != null && pushMessage != null) {
                val pushExtras: HashMap<String,String> = HashMap(2)
                pushExtras["CIO-Delivery-Token"] = deliveryToken
                pushExtras["CIO-Delivery-ID"] = deliveryPush
                ApiService.sendAppLog(getContext(), "CIO", "PushAction", "INFO", "onCreate", pushMessage, "", pushExtras)
            }
        }
    }

    /**
     * Clears the error flag before the reload so the next page-finished callback can show the
     * content; the view stays hidden for 1 s to mask the reload.
     */
    private fun retry() {
        webViewContent?.visibility = View.INVISIBLE
        webViewContent?.retry()
        errorFromContent = false
        // Show the WebView again after 1s
        mUiHandler.postDelayed({ webViewContent?.visibility = View.VISIBLE }, 1000L)
    }

    override fun onKeyDown(keycode: Int, e: KeyEvent): Boolean {
        when (keycode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back steps through the content view's history while there is any, otherwise
                // falls through to the default handling.
                if (webViewContent?.canGoBack() == true) {
                    webViewContent?.goBack()
                    return false
                }
            }
        }
        return super.onKeyDown(keycode, e)
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Cookie syncing is started here, stopped in onPause and flushed in onStop, so it runs only
     * while the activity is in the foreground.
     */
    override fun onResume() {
        @Suppress("DEPRECATION")
        CookieSyncManager.getInstance().startSync()
        super.onResume()
        mUiHandler.postDelayed({
            try {
                // AppUpdate OnResume
                resumeAppUpdate()
            } catch (t: Throwable) {
                Logger.e("Resume Update Error", t.message.toString())
            }
        }, 200L)
        // Data, web caches and cloud messaging registration are refreshed on every resume, but
        // only for a signed-in user.
        if (appState.isUserSignedIn) {
            // Refresh data
            AppDataHelper.refreshAppData(appState)

            // Refresh WebView caches
            appState.refreshCache(false)

            // Refresh Cloud Messaging
            CloudMessaging.register(appState)
        }

        // Re-theme if the member type in preferences differs from the current flavor
        if (appState.appSettings.getString("app-member_type", "student") != mCurrentFlavor) {
            // After re-theming, the default URL is reloaded because appState.defaultContentUrl now
            // reflects the new member type.
            reTheme();

            // Load current default config for this current type
            loadUrlContent(appState.defaultContentUrl)
        }
    }

    override fun onPause() {
        @Suppress("DEPRECATION")
        CookieSyncManager.getInstance().stopSync()
        super.onPause()
    }

    override fun onStop() {
        @Suppress("DEPRECATION")
        CookieSyncManager.getInstance().sync()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        appUpdateManager = null
        appUpdateResult = null
        appUpdateResumeResult = null
        requestPermissionLauncher = null
    }

    // Here it checks if user is signedIn, (if not redirects to SignIn) : returns true or false
    private fun assertSignedIn(): Boolean {
        // Returns true at once when signed in; otherwise opens the sign-in window without an exit
        // button and returns false, so callers must stop their own work.
        val page: Intent?
        if (appState.isUserSignedIn) {
            return true
        } else {
            page = WindowIntentBuilder.create(this, WindowIntentBuilder.WindowIntentType.SIGN_IN)
                .withUrl("https://membercards.example/cardsvc/login")
                .withExitButton(false)
                .intent
        }
        startActivityForResult(page!!, 0)
        overridePendingTransition(0, 0) // No transition animation
        return false
    }

    /**
     * Only RESULT_OK with request code 0 and data is acted on; RESULT_FIRST_USER from the same
     * request closes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 0 && data != null) {
            if (data.hasExtra("URL")) {
                val url = data.getStringExtra("URL")
                // A returned URL is loaded only when it parses as CONTENT_VIEW; any other command
                // is ignored.
                val action = AppCommand.parseUrl(url)
                when (action) {
                    AppCommand.CONTENT_VIEW -> loadUrlContent(url)
                    else -> {}
                }
            } else if (data.hasExtra("loggedin")) {
                // Checked again because a "loggedin" result does not prove appState agrees; if
                // not, sign-in opens again instead of loading.
                if (assertSignedIn()) {
                    loadUrlContent(appState.defaultContentUrl)
                }
            }
        } else if (resultCode == RESULT_FIRST_USER && requestCode == 0) {
            // Cancel button
            finish()
        }
    }

    // WebContent callback
    override fun bgOnReceivedTitle(view: JalnevioWebView?, title: String?) {
        // Titles come only from the CONTENT view and are dropped while an error is flagged, so the
        // cleared title of the retry view is not overwritten.
        when (view?.webContentType) {
            JalnevioWebView.WebContentType.CONTENT -> if (!errorFromContent) {
                fireEvent(EVENT_SET_TITLE, title)
            }
            else -> {}
        }
    }

    // Loading Page callback
    override fun bgOnPageLoading(view: JalnevioWebView?, url: String?, title: String?, finished: Boolean) {
        // loadedOkContent mirrors the finished flag of the latest callback, so a page that starts
        // loading hides nothing but stops the content from being shown as ready.
        when (view) {
            webViewContent -> {
                loadedOkContent = finished
               }
        }
        updateProgress()
    }

    /**
     * The error flag stays set until retry() clears it, so later page-finished callbacks keep
     * showing the retry view.
     */
    override fun bgOnPageFailed(view: JalnevioWebView?, errorCode: Int, description: String?, failingUrl: String?) {
        when (view) {
            webViewContent -> {
                errorFromContent = true
            }
        }
        updateProgress()
    }

    /**
     * Three states: loaded and no error shows content, any error shows retry, and still loading
     * with no error changes nothing.
     */
    private fun updateProgress() {
        val allLoadedOk = loadedOkContent
        val someFailed = errorFromContent
        Logger.d(logTag, "updateProgress() allLoadedOk: $allLoadedOk ($loadedOkContent), someFailed: $someFailed")
        if (allLoadedOk && !someFailed) {
            fireEvent(EVENT_SHOW_CONTENT)
        } else if (someFailed) {
            fireEvent(EVENT_SHOW_RETRY)
        }
    }

    /**
     * The flag is cleared even for a null URL, which keeps the content from being shown until a
     * later page-finished callback.
     */
    private fun loadUrlContent(url: String?) {
        loadedOkContent = false
        if(url != null) {
            webViewContent?.loadUrl(url)
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 and up, with cloud messaging disabled, no update
     * pending and the app in the foreground, so the prompt never competes with the immediate
     * update screen.
     */
    private fun askForNotificationsPermission() {
        // If CLOUD MESSAGING DISABLED
        if(!appState.cloudMessagingEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If there is no new update
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                    // If is on FOREGROUND
                    if (!appState.appInBackground) {
                        if(requestPermissionLauncher != null) {
                            // Request Notifications permission
                            requestPermissionLauncher!!.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a full-screen IMMEDIATE update only when one is available, that type is allowed, and
     * the app is in the foreground.
     */
    private fun installAppUpdate() {
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // If is on FOREGROUND
                if (!appState.appInBackground) {
                    if(appUpdateResult != null) {
                        appUpdateManager?.startUpdateFlowForResult(
                            // Pass the info that is returned by 'getAppUpdateInfo()'.
                            appUpdateInfo,
                            appUpdateResult!!,
                            // Request the update.
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                        )
                    }
                }
            }
        }
    }

    /**
     * An immediate update that was already started and left unfinished reports
     * DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS; this restarts its flow on resume.
     */
    private fun resumeAppUpdate() {
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If is on FOREGROUND
                if (!appState.appInBackground) {
                    if(appUpdateResumeResult != null) {
                        appUpdateManager?.startUpdateFlowForResult(
                            // Pass the info that is returned by 'getAppUpdateInfo()'.
                            appUpdateInfo,
                            appUpdateResumeResult!!,
                            // Request an immediate update.
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                        )
                    }
                }
            }
        }
    }

    /**
     * A null URL becomes an empty string. A signed-out user is sent to sign-in and nothing is
     * handled. updateProgress runs in every case, and the method returns true in all paths shown.
     */
    override fun handleUserAction(view: JalnevioWebView?, url: String?, cmd: AppCommand?): Boolean {
        var url: String = url ?: ""
        var cmd: AppCommand? = cmd
        Logger.d(logTag, "handleUserAction() url: $url")
        if (assertSignedIn()) {

            // App info links go to the Cards URL
            if(url.contains("/content/appinfo")){
                // Any URL containing /content/appinfo is swapped for the card URL cookie, and the
                // command is parsed again so it matches the new URL.
                url = appState.getCookie("app-card-url-1")
                cmd = AppCommand.parseUrl(url)
            }

            // Execute CommandHandler to Decode/Parse ActionURL
            val actionResult = CommandHandler.handle(appState, this, url).from(view).using(cmd).commandAction

            // Open content into WebView or Intent
            when (view?.webContentType) {
                JalnevioWebView.WebContentType.CONTENT -> when (actionResult.action) {
                    // Sign-out runs before the load, so the returned URL is loaded in the
                    // signed-out state; the title is cleared until the new page reports one.
                    CommandAction.ActionType.SIGN_OUT -> {
                        // Sign out and load the returned URL
                        appState.signOut()
                        loadUrlContent(actionResult.url)
                        webTitle?.text = ""
                    }
                    CommandAction.ActionType.OPEN_SELF -> {
                        // Load URL in the content WebView
                        loadUrlContent(actionResult.url)
                        webTitle?.text = ""
                    }
                    CommandAction.ActionType.OPEN_INTENT ->
                        try {
                            Logger.i(logTag, "OPEN_INTENT ->> $url")
                            // Intent failures are caught and logged so a missing target app does
                            // not crash the screen.
                            startActivity(actionResult.intent)
                            overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay_animation)
                        } catch (t: Throwable) {
                            Logger.w(logTag, "handleUserAction() could not open $url: $t")
                        }
                    CommandAction.ActionType.OPEN_RESULT_INTENT ->
                        if(actionResult.intent != null) {
                            // Uses request code 0, so its result goes through the same
                            // onActivityResult rules as sign-in.
                            startActivityForResult(actionResult.intent!!, 0)
                            overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay_animation)
                        }
                    else -> Logger.i(logTag, "handleUserAction() command not supported $url")
                }
                else -> Logger.w(logTag, "handleUserAction() unknown webContentType")
            }
        }
        updateProgress()
        return true
    }

    override fun onCacheUpdate(success: Boolean) {
        Logger.d(logTag+"onCacheUpdate", "cache update: $success")
    }

    /**
     * A fresh MainActivity is started and this one finished, so the whole setup runs again for the
     * new role.
     */
    override fun onRoleChange() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Returns cached content from the current cache folder for the URL, or null when there is no
     * entry; inline data: URLs are never looked up.
     */
    override fun onOverrideRequest(view: JalnevioWebView?, url: String?): WebResourceResponse? {
        // Skip data:*
        var r: WebResourceResponse? = null
        if (url != null && !url.startsWith("data:")) {
            if(cacheStorage != null) {
                r = cacheStorage!!.getContent(
                    appState.currentCacheFolderName,
                    url
                )
            }
        }
        return r
    }

    /**
     * Called from page JavaScript on a thread other than the UI thread, so the view change is sent
     * through fireEvent.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        if (message == "hide_floating_card_button") {
            fireEvent(EVENT_HIDE_FLOATING_CARD_BUTTON)
        }
    }

    // User interface handler
    // It allow safe UI modifications from every thread.
    private val mUiHandler: Handler = object : Handler() {
        // One Runnable instance is kept so removeCallbacks can find and replace a retry that is
        // still waiting.
        private val retryTask = Runnable { retry() }

        override fun handleMessage(msg: Message) {
            Logger.d(logTag, "fireEvent:" + msg.what)
            when (msg.what) {
                EVENT_SHOW_CONTENT -> switcher?.displayedChild = 0
                EVENT_SHOW_RETRY -> {
                    // Clear the title and show the retry view
                    webTitle?.text = ""
                    switcher?.displayedChild = 1
                    // Hide floating card button
                    floatingCardButton?.visibility = View.GONE
                    // Tries to load again in 4S, in place of a retry still pending
                    removeCallbacks(retryTask)
                    postDelayed(retryTask, 4000)
                }
                EVENT_SET_TITLE -> webTitle?.text = msg.obj as String
                EVENT_HIDE_FLOATING_CARD_BUTTON -> floatingCardButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Message codes matched in handleMessage; any other code sent to the handler is ignored.
     */
    companion object {
        // Static Events to handle UI actions
        private const val EVENT_SHOW_CONTENT = 0
        private const val EVENT_SHOW_RETRY = 2
        private const val EVENT_SET_TITLE = 3
        private const val EVENT_HIDE_FLOATING_CARD_BUTTON = 4
    }
}
