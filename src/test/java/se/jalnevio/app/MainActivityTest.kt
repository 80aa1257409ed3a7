/*
 * Drives MainActivity through Robolectric and feeds links to its content web view's client as if
 * tapped. The tests check where each appcmd link leads: a window, the browser, the store, a card,
 * a reload or sign-out. They also cover failure retries, back handling, the update and permission
 * prompts at start, and the theme colour. Posted work is flushed by idling the main looper before
 * each check.
 */
package se.jalnevio.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import playstore.PlayStore
import java.util.concurrent.TimeUnit

/** The content screen and the jobs that run through it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Idling 300 ms lets posted start-up work run before the screen is read.
     */
    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        return main
    }

    private fun contentView(main: MainActivity) = main.findViewById<JalnevioWebView>(R.id.webViewContent)

    /**
     * The client's return value says whether the app took over the URL instead of WebView.
     */
    private fun click(main: MainActivity, url: String) =
        contentView(main).let { it.getWebViewClient().shouldOverrideUrlLoading(it, url) }

    @Test
    fun backInTheSignInWindowClosesTheApp() {
        val main = startMain()
        // With no one signed in, start-up opens a window for a result.
        val signIn = shadowOf(main).nextStartedActivityForResult
        val window = Robolectric.buildActivity(WindowActivity::class.java, signIn.intent).setup().get()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The sign-in window hides its exit button.
        assertEquals(View.INVISIBLE, window.findViewById<View>(R.id.exitButton).visibility)

        // Back in the window returns result code 1, and MainActivity finishes once it receives
        // that code.
        window.onBackPressed()
        assertEquals(1, shadowOf(window).resultCode)
        shadowOf(main).receiveResult(signIn.intent, shadowOf(window).resultCode, shadowOf(window).resultIntent)
        assertTrue(main.isFinishing)
    }

    @Test
    fun contentScreenShowsTitleRetriesAfterFailureAndGoesBack() {
        app.setCookie("auto", "42")
        val main = startMain()
        val webView = contentView(main)
        val switcher = main.findViewById<ViewFlipper>(R.id.profileSwitcher)
        // Signed in through the auto cookie, the portal default loads and both card buttons stay
        // hidden.
        assertEquals("https://portal.example/se", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, main.findViewById<View>(R.id.cardButton).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.cardButtonGfx).visibility)

        webView.getWebChromeClient()!!.onReceivedTitle(webView, "News")
        waitUntil { main.findViewById<TextView>(R.id.webTitle).text.toString() == "News" }

        val floatingCard = main.findViewById<View>(R.id.floatingCardButton)
        assertEquals(View.VISIBLE, floatingCard.visibility)
        // The hide_floating_card_button message takes effect once the looper runs.
        main.postMessage("hide_floating_card_button")
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, floatingCard.visibility)

        // As in a WebView, the failed page still reports that it finished; one retry follows.
        val loads = { ShadowLog.getLogsForTag("${JalnevioWebView::class.java.name}-loadUrl").size }
        // Counts this log line, which MainActivity writes on each failure report; one is expected
        // from the error and one from the finished page.
        val retryEvents = { ShadowLog.getLogsForTag(MainActivity::class.java.name).count { it.msg == "fireEvent:2" } }
        @Suppress("DEPRECATION")
        webView.getWebViewClient().onReceivedError(webView, -2, "offline", "https://portal.example/se")
        webView.getWebViewClient().onPageFinished(webView, "https://portal.example/se")
        waitUntil { retryEvents() == 2 }
        // After the failure the flipper shows its second child.
        assertEquals(1, switcher.displayedChild)
        val loadsBefore = loads()
        // About four seconds later the web view is hidden and reloaded exactly once.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(loadsBefore + 1, loads())
        // A clean finish brings back the first child.
        webView.getWebViewClient().onPageFinished(webView, "https://portal.example/se")
        waitUntil { switcher.displayedChild == 0 }

        // Portal links load in place and are reported as handled.
        assertTrue(click(main, "https://portal.example/se/page2"))
        assertEquals("https://portal.example/se/page2", shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).setCanGoBack(true)
        // With history, back steps back in the web view, and onKeyDown returns false.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)

        app.setCookie("app-card-url-1", "https://jalnevio.com/cardsvc/card?appcmd=cardportrait")
        // The appinfo link opens CardActivity with the URL stored in the app-card-url-1 cookie.
        click(main, "https://portal.example/content/appinfo")
        val card = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CardActivity::class.java.name, card.component?.className)
        assertEquals("https://jalnevio.com/cardsvc/card?appcmd=cardportrait", card.getStringExtra("URL"))
    }

    @Test
    fun linkCommandsOpenWindowsBrowserStoreCardsAndSignOut() {
        app.setCookie("auto", "42")
        val main = startMain()
        val started = { shadowOf(main).nextStartedActivity }

        click(main, "https://portal.example/page?appcmd=win")
        val window = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(WindowActivity::class.java.name, window.component?.className)
        // A win link opens WindowActivity by URL with the exit option set.
        assertEquals("URL", window.getStringExtra("METHOD"))
        assertTrue(window.getBooleanExtra("EXIT", false))

        click(main, "https://portal.example/go?appcmd=browser")
        // On the portal's own domain, browser links get uid and fromapp appended, while links to
        // other domains pass through unchanged.
        assertEquals("https://portal.example/go?appcmd=browser&uid=42&fromapp=1", started().dataString)
        click(main, "https://other.example/go?appcmd=browser")
        assertEquals("https://other.example/go?appcmd=browser", started().dataString)
        click(main, "https://portal.example/x?appcmd=review")
        // review opens the store page for the app's package.
        assertEquals("market://details?id=se.jalnevio.app", started().dataString)

        click(main, "https://portal.example/news?appcmd=contentview")
        // contentview loads the link in the content view.
        assertEquals("https://portal.example/news?appcmd=contentview", shadowOf(contentView(main)).lastLoadedUrl)

        click(main, "https://jalnevio.com/cardsvc/card?appcmd=cardlandscape")
        val card = shadowOf(main).nextStartedActivityForResult.intent
        // cardlandscape asks the card for landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, card.getIntExtra("ORIENTATION", -1))

        click(main, "https://portal.example/x?appcmd=close")
        // close does not finish MainActivity.
        assertFalse(main.isFinishing)

        // A URL handed in without ACTION runs its own command.
        val handedIn = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("URL", "https://portal.example/page?appcmd=win")).setup().get()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(WindowActivity::class.java.name, shadowOf(handedIn).nextStartedActivityForResult.intent.component?.className)

        // signout clears the uid and the auto cookie and restarts MainActivity, and the link
        // itself still loads in the content view.
        click(main, "https://portal.example/bye?appcmd=signout")
        assertEquals("", app.appSettings.getString("app-uid", "x"))
        assertEquals("", app.getCookie("auto"))
        assertEquals(MainActivity::class.java.name, started().component?.className)
        assertEquals("https://portal.example/bye?appcmd=signout", shadowOf(contentView(main)).lastLoadedUrl)
    }

    @Test
    @Config(shadows = [PlayStore::class])
    fun asksForNotificationsWithoutAnUpdateAndStartsAnImmediateUpdateWhenThereIsOne() {
        val asked = startMain()
        // Without an update, start-up asks for the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(asked).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(PlayStore.manager!!.isImmediateFlowVisible)

        val updating = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Once PlayStore reports an update, start-up shows the immediate update flow and asks for
        // no permission.
        PlayStore.manager!!.setUpdateAvailable(2)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(PlayStore.manager!!.isImmediateFlowVisible)
        assertNull(shadowOf(updating.get()).lastRequestedPermission)

        // With the permission already granted, nothing is asked and no update flow shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = startMain()
        assertNull(shadowOf(granted).lastRequestedPermission)
        assertFalse(PlayStore.manager!!.isImmediateFlowVisible)
    }

    @Test
    fun statusBarTakesTheThemeColourAndAChangedMemberTypeReloads() {
        app.setCookie("auto", "42")
        app.appSettings.setString("app-theme_color", "#123456")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // The status bar takes its colour from app-theme_color.
        assertEquals(Color.parseColor("#123456"), controller.get().window.statusBarColor)

        app.appSettings.setString("app-member_type", "staff")
        app.appSettings.setString("app-theme_color", "#654321")
        app.appSettings.setString("app-start_url", "https://portal.example/staff")
        // A resume after the member type changed reapplies the theme colour and reloads the stored
        // start URL.
        controller.pause().resume()
        assertEquals(Color.parseColor("#654321"), controller.get().window.statusBarColor)
        assertEquals("https://portal.example/staff", shadowOf(contentView(controller.get())).lastLoadedUrl)
    }
}
