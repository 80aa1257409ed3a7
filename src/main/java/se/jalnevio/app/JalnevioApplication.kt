/*
 * Process-wide application object that keeps the app's shared state: the stored portal domain,
 * WebView and java.net cookies, the offline cache folder and a lazily built Pinpoint analytics and
 * push manager. onCreate wires the cookie managers before writing the app marker cookies and
 * starting the background queue. Every cookie read and write is keyed on currentDomainUrl, so
 * changing the domain re-sends the marker cookies. refreshCache schedules manifest checks on the
 * background queue, and onCacheUpdate swaps a downloaded "cacheTemp" folder into place. Foreground
 * and background callbacks start and stop Pinpoint sessions.
 */
package se.jalnevio.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import se.jalnevio.app.common.AndroidHelper
import se.jalnevio.app.common.AppLifecycleObserver
import se.jalnevio.app.common.CookieHelper
import se.jalnevio.app.common.Logger
import se.jalnevio.app.impl.BackgroundHandlerThread
import se.jalnevio.app.impl.FileSystemCacheStorage
import se.jalnevio.app.impl.JalnevioCookieManagerProxy
import se.jalnevio.app.impl.SharedPreferenceSettings
import se.jalnevio.app.impl.URLConnectionHttp
import java.net.CookieHandler
import java.net.CookiePolicy
import java.net.URL
import java.util.Date

class JalnevioApplication() : Application() {
    val appSettings: SettingsInterface = SharedPreferenceSettings(this)

    private val backGroundQueue: BackgroundQueueInterface = BackgroundHandlerThread("ApplicationBackGroundThread")
    private val logTag = this::class.java.name
    private var cacheDownloader: ManifestCacheDownloader? = null
    private var cachedFolderName: String? = null
    var appInBackground: Boolean = false

    /**
     * Stored domain; the getter falls back to the fixed portal when no "app-domain" setting
     * exists.
     */
    var currentDomainUrl: String
        get() = appSettings.getString("app-domain", "https://portal.example")
        @Synchronized
        set(domainUrl) {
            try {
                val url = URL(domainUrl)
                val siteUrl = url.protocol + "://" + url.host
                appSettings.setString("app-domain", siteUrl)
                this.setAppCookies()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }

    val cloudMessagingEnabled: Boolean
        get() {
            // Below API 33 notifications need no runtime permission, so they count as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            }
            return true
        }

    val appVersion: String
        get() = AndroidHelper.getAppVersion(this)

    val defaultContentUrl: String
        get() {
            // Lookup order is the "app-start_url" setting, then the "app-start-url" cookie, then
            // the fixed portal page.
            var url = appSettings.getString("app-start_url", "")
            if (url == "") {
                url = getCookie("app-start-url")
            }
            return if (url == "")
                "https://portal.example/se"
            else
                url
        }

    public override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        val applicationLifecycle = ProcessLifecycleOwner.get().lifecycle
        val appLifecycleObserver = AppLifecycleObserver(this)
        applicationLifecycle.addObserver(appLifecycleObserver)
        // Cookie stores are set up before setAppCookies below, so the marker cookies land in a
        // configured manager.
        CookieSyncManager.createInstance(this).startSync()
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().removeExpiredCookie()
        // Installs a process-wide java.net cookie handler that accepts all cookies, used by
        // URLConnection-based requests.
        CookieHandler.setDefault(JalnevioCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL))
        setAppCookies()
        backGroundQueue.start()
    }

    val isUserSignedIn: Boolean
        @Synchronized get() {
            val uid = appSettings.getString("app-uid", "");

            // Set auto-cookie from local storage if a uid exist
            if (getCookie("auto") == "" && uid.isNotEmpty()) {
                setCookie("auto", uid);
            }

            if (getCookie("auto") != "") {
                return true
            }

            // The user counts as signed in when either the "auto" or the "jalnevio.id" cookie is
            // non-empty.
            return getCookie("jalnevio.id") != ""
        }

    @Synchronized
    fun refreshCache(force: Boolean) {
        if (cacheDownloader == null) {
            Logger.d(logTag, "Init cache manifest downloader")
            val folder = this.filesDir
            val csi: CacheStorageInterface = FileSystemCacheStorage(folder)
            cacheDownloader = ManifestCacheDownloader(this, csi)
        }

        // Next due time is the last refresh plus TIMER_CACHE_REFRESH. With no stored date the base
        // is the epoch (Date(0)).
        val lastRefreshedTime = appSettings.getDate("app-cache-last-refreshed", Date(0)).time + Constants.TIMER_CACHE_REFRESH
        val lastRefreshed = Date(lastRefreshedTime)
        var refresh = force || lastRefreshed.before(Date())

        // The refreshing check and the scheduling run under this method's lock, but the download
        // itself runs later on the background thread, so overlapping calls are filtered only by
        // isRefreshing.
        val isRefreshing = cacheDownloader != null && cacheDownloader!!.isRefreshing
        if (!isRefreshing && refresh) {
            backGroundQueue.runInBackground {
                cacheDownloader?.checkForNewContent(force)
            }
        }
    }

    @Synchronized
    fun setAppCookies() {
        setCookie("x-app", "1")
        setCookie("x-app-version", appVersion)
    }

    /**
     * The returned client is bound to the domain current at call time and does not follow later
     * domain changes.
     */
    fun getHttpInterface(rawCookieHeader: String) : HttpInterface {
        return URLConnectionHttp(rawCookieHeader, currentDomainUrl)
    }

    fun getCookie(cookieName: String): String {
        return CookieHelper.getCookie(currentDomainUrl, cookieName)
    }

    fun setCookie(cookieName: String, cookieValue: String) {
        CookieHelper.setCookie(currentDomainUrl, cookieName, cookieValue)
        // Each cookie is also written to the fixed portal, so it stays visible there when the
        // configured domain differs.
        CookieHelper.setCookie("https://portal.example", cookieName, cookieValue)
    }

    /**
     * Clears all cookies, deletes every cache container except "cacheTemp", clears the uid, start
     * URL and cache folder settings, then relaunches MainActivity. NEW_TASK is required when
     * starting an activity from an application context.
     */
    fun signOut() {
        val folder = filesDir;

        CookieHelper.removeAllCookies();
        val csReset = FileSystemCacheStorage(folder);
        csReset.deleteAllBut("cacheTemp")

        appSettings.setString("app-uid", "")
        appSettings.setString("app-start_url", "")
        appSettings.setString("app-cache-current-folder", "")
        cachedFolderName = null
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
    }

    fun onCacheUpdate(success: Boolean, newCacheFolderName: String) {
        // A failed update changes nothing, so the previous cache folder stays current.
        if (success) {
            val folder = filesDir;
            val csUpdate = FileSystemCacheStorage(folder);
            // Removes stale containers first so the rename target is free. After the new name is
            // persisted, the last delete leaves only the new folder.
            csUpdate.deleteAllBut("cacheTemp")
            csUpdate.renameContainer("cacheTemp", newCacheFolderName)
            cachedFolderName = newCacheFolderName

            appSettings.setString("app-cache-current-folder", newCacheFolderName)
            appSettings.setDate("app-cache-last-refreshed", Date());
            csUpdate.deleteAllBut(newCacheFolderName);
        }
    }

    /**
     * The folder name is read from settings once and then kept in memory. signOut clears it and
     * onCacheUpdate replaces it.
     */
    val currentCacheFolderName: String
        get() {
            if (cachedFolderName == null) {
                cachedFolderName = appSettings.getString("app-cache-current-folder", "")
            }

            return if (cachedFolderName == null) Date().time.toString() else cachedFolderName!!
        }

    fun getSignInUrl(error: Boolean): String {
        val defaultUrl = "https://portal.example/cardsvc/login"
        // The error URL is taken from a cookie only when error is true. An empty cookie falls back
        // to the default login page.
        val errorUrl = if (error) getCookie("app-sign-in-error-url") else ""

        if (error && errorUrl.isNotEmpty()) {
            return errorUrl
        }
        return defaultUrl
    }

    /**
     * Marks the app as active and resumes the Pinpoint session, if a manager could be built.
     */
    fun onEnterForeground() {
        appInBackground = false;
        Logger.d(
            logTag,
            "Detected application has entered the foreground."
        )
        getPinpointManager(applicationContext)?.let {
            it.sessionClient?.startSession()
        }
    }

    /**
     * Stops the session and submits queued analytics events while the process is still running.
     */
    fun onEnterBackground() {
        appInBackground = true;
        Logger.d(
            logTag,
            "Detected application has entered the background."
        )
        getPinpointManager(applicationContext)?.let {
            it.sessionClient?.stopSession()
        }
        getPinpointManager(applicationContext)?.let {
            it.analyticsClient?.submitEvents()
        }
    }

    fun checkIfValid() {
        // An empty or unparseable "app-valid_to" yields null, which leaves the user signed in.
        // Only a parsed date in the past forces signOut.
        val validTo = AndroidHelper.toDate(appSettings.getString("app-valid_to", ""));
        if (validTo != null && validTo.time < Date().time) {
            signOut();
        }

    }

    /**
     * For analytics and notification
     */
    companion object {
        /**
         * Shared across the process and built on first use by getPinpointManager.
         */
        private var pinpointManager: PinpointManager? = null
        fun getPinpointManager(applicationContext: Context): PinpointManager? {
            if (pinpointManager == null) {
                // The AWS configuration comes from the raw awsconfiguration resource.
                // AWSMobileClient initialization reports its outcome through the callback, which
                // only logs it.
                val awsConfiguration = AWSConfiguration(applicationContext, R.raw.awsconfiguration)

                // Initialize the AWS Mobile Client
                AWSMobileClient.getInstance().initialize(applicationContext, awsConfiguration, object : Callback<UserStateDetails> {
                    override fun onResult(userStateDetails: UserStateDetails) {
                        Logger.d("INIT", userStateDetails.userState.toString())
                    }

                    override fun onError(e: Exception) {
                        Logger.d("INIT", "Initialization error. $e")
                    }
                })
                val pinpointConfig = PinpointConfiguration(
                    applicationContext,
                    AWSMobileClient.getInstance(),
                    awsConfiguration
                ).withPostNotificationsInForeground(true)

                pinpointManager = PinpointManager(pinpointConfig)
                // Token retrieval is asynchronous. task.result throws if the task failed, and that
                // exception is swallowed, so the device token is then never registered.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    try {
                        val token = task.result
                        Logger.i("INIT", "Registering push notifications token")
                        pinpointManager?.notificationClient?.registerDeviceToken(token)
                    } catch (ex: Throwable) {
                    }

                }
            }
            return pinpointManager
        }
    }
}
