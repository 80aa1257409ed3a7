/*
 * Drives WindowActivity through the modes that its METHOD, URL and EXIT extras select. In sign-in
 * mode the window finishes only after a cache refresh; a URL window shows a theme-coloured bar and
 * a card button; the web view's pop-ups and file chooser are also covered. Activities are built
 * with Robolectric, and the main looper is idled so that posted work runs. Results are handed back
 * with receiveResult, as the OS would. The first test runs against CardServiceStub, so that the
 * cache refresh reaches its HTTPS endpoints.
 */
package se.jalnevio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import cardservice.CardServiceStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import se.jalnevio.app.impl.DialogWebViewClient
import se.jalnevio.app.impl.JalnevioWebChromeClient
import java.util.concurrent.TimeUnit

/** The window over the content screen: sign-in, URLs, pop-ups and the file chooser. */
@RunWith(RobolectricTestRunner::class)
class WindowActivityTest {
    /**
     * Gives each test a fresh folder, used as the stub's card file folder.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Builds the intent with the three extras that WindowActivity reads, then idles 100 ms so that
     * its first page load is issued.
     */
    private fun startWindow(method: String, url: String, exit: Boolean = true): WindowActivity {
        val intent = Intent(app, WindowActivity::class.java).putExtra("METHOD", method).putExtra("URL", url).putExtra("EXIT", exit)
        val window = Robolectric.buildActivity(WindowActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return window
    }

    private fun webView(window: WindowActivity) = window.findViewById<JalnevioWebView>(R.id.webViewContent)

    @Test
    fun signInCompletesAfterTheCacheRefreshAndMainLoadsTheDefaultContent() {
        // The use block closes the stub even if an assertion fails, which clears the proxy
        // properties and restores the default socket factory for later tests.
        CardServiceStub(folder.newFolder()).start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            // Uses the exact intent that MainActivity started, so the window gets the extras
            // MainActivity chose.
            val signInIntent = shadowOf(main).nextStartedActivityForResult.intent
            val window = Robolectric.buildActivity(WindowActivity::class.java, signInIntent).setup().get()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

            // The sign-in page sets the signed-in cookie on its own domain, then finishes loading.
            val loginUrl = shadowOf(webView(window)).lastLoadedUrl
            CookieManager.getInstance().setCookie(Uri.parse(loginUrl).host, "auto=42")
            // Calling the client's onPageFinished by hand stands in for the page finishing,
            // because Robolectric's WebView loads nothing.
            webView(window).let { it.getWebViewClient().onPageFinished(it, loginUrl) }
            // The window finishes only after the cache refresh, which runs off the main thread, so
            // this polls while idling the looper.
            waitUntil { window.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(window).resultCode)
            assertEquals("yes", shadowOf(window).resultIntent.getStringExtra("loggedin"))

            // Returning the window's result to MainActivity makes it load the default content
            // page.
            shadowOf(main).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(window).resultIntent)
            assertEquals("https://portal.example/se", shadowOf(main.findViewById<JalnevioWebView>(R.id.webViewContent)).lastLoadedUrl)
        }
    }

    @Test
    fun aFailedCacheRefreshReloadsTheSignInErrorPage() {
        val window = startWindow("SIGN_IN", "https://portal.example/cardsvc/login", exit = false)
        // The error page's URL is taken from this cookie.
        app.setCookie("app-sign-in-error-url", "https://portal.example/cardsvc/login?error=1")
        // A package-bound CACHE_UPDATED broadcast with SUCCESS false stands in for a failed
        // refresh.
        app.sendBroadcast(Intent("se.jalnevio.app.CACHE_UPDATED").setPackage(app.packageName).putExtra("SUCCESS", false))
        ShadowLooper.idleMainLooper()
        // After the failure the window stays open and loads the error URL instead.
        assertFalse(window.isFinishing)
        assertEquals("https://portal.example/cardsvc/login?error=1", shadowOf(webView(window)).lastLoadedUrl)
    }

    @Test
    fun urlWindowHasThemeColouredBarCloseAreaAndCardButtonAndHandsOnContentViews() {
        // The colour and card URL are set before the window is started, since they are read when
        // it starts.
        app.appSettings.setString("app-theme_color", "#123456")
        app.setCookie("app-card-url-1", "https://jalnevio.com/cardsvc/card?appcmd=cardportrait")
        val window = startWindow("URL", "https://portal.example/page")
        assertEquals("https://portal.example/page", shadowOf(webView(window)).lastLoadedUrl)
        val bar = window.findViewById<View>(R.id.navigationTopBar)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(Color.parseColor("#123456"), (bar.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#123456"), window.window.statusBarColor)
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.exitButton).visibility)

        // The card button starts CardActivity for a result.
        window.findViewById<View>(R.id.cardButton).performClick()
        val card = shadowOf(window).nextStartedActivityForResult
        assertEquals(CardActivity::class.java.name, card.intent.component?.className)

        val content = Intent().putExtra("URL", "https://portal.example/news?appcmd=contentview")
        // A card result whose URL has appcmd=contentview makes the window finish and pass that URL
        // on in its own result.
        shadowOf(window).receiveResult(card.intent, Activity.RESULT_OK, content)
        assertTrue(window.isFinishing)
        assertEquals("https://portal.example/news?appcmd=contentview", shadowOf(window).resultIntent.getStringExtra("URL"))

        // A theme colour that can't be parsed leaves the default.
        app.appSettings.setString("app-theme_color", "123456")
        val other = startWindow("URL", "https://portal.example/page")
        // Default colour that the window falls back to.
        assertEquals(Color.parseColor("#10A5C5"), other.window.statusBarColor)
        // A back press closes a URL window.
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun popUpsOpenInADialogAndTheFileChooserIsAnsweredWithThePhoto() {
        val window = startWindow("URL", "https://portal.example/page")
        val webView = webView(window)
        val chrome = webView.getWebChromeClient()!!

        // The transport carries the new WebView back inside the message, as a page opening a
        // window would require.
        val transport = webView.WebViewTransport()
        // Returning true accepts the pop-up: a new WebView with a DialogWebViewClient is placed in
        // the transport and shown in a dialog.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(transport.webView.getWebViewClient() is DialogWebViewClient)
        // Closing the pop-up from its own chrome client dismisses the dialog.
        transport.webView.getWebChromeClient()!!.onCloseWindow(transport.webView)
        assertFalse(dialog.isShowing)

        var chosen: Array<Uri>? = null
        // Returning true means the app keeps the callback and must answer it later.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { chosen = it }, null))
        val chooser = shadowOf(window).nextStartedActivityForResult
        assertEquals(7, chooser.requestCode)
        // The result is delivered for the chooser's own intent, so the activity sees the request
        // code 7 it started with; with no data, the callback gets the temp photo URI.
        shadowOf(window).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(JalnevioWebChromeClient.TEMP_PHOTO_URI, chosen!!.single())
        assertEquals("content", chosen!!.single().scheme)
    }
}
