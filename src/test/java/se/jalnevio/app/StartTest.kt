/*
 * Starts the app the way the launcher does and checks its first screen. The application has
 * already set its x-app cookies, and MainActivity shows web content with the top bar hidden. With
 * nobody signed in, MainActivity starts WindowActivity for a result in sign-in mode. The println
 * calls report each stage in the test output.
 */
package se.jalnevio.app

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import se.jalnevio.app.common.WindowIntentBuilder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsAppAndAsksForSignIn() {
        val cookies = CookieManager.getInstance().getCookie("portal.example")
        println("JalnevioApplication created; cookies for portal.example: $cookies")
        // These cookies are set when the application is created, before any activity exists.
        assertEquals("1", app.getCookie("x-app"))
        assertEquals("1.0", app.getCookie("x-app-version"))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Lets 300 ms of main-looper time pass, so that startup work posted by MainActivity runs
        // before its views and started activities are read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val webView = activity.findViewById<JalnevioWebView>(R.id.webViewContent)
        println("MainActivity: layout activity_main, content web view ${webView.webContentType}")
        assertEquals(JalnevioWebView.WebContentType.CONTENT, webView.webContentType)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.navigationTopBar).visibility)

        val signIn = shadowOf(activity).nextStartedActivityForResult
        println("Started: ${signIn.intent.component?.className} METHOD=${signIn.intent.getStringExtra("METHOD")} URL=${signIn.intent.getStringExtra("URL")} EXIT=${signIn.intent.getBooleanExtra("EXIT", true)}")
        assertEquals(WindowActivity::class.java.name, signIn.intent.component?.className)
        assertEquals(WindowIntentBuilder.WindowIntentType.SIGN_IN.name, signIn.intent.getStringExtra("METHOD"))
        // The default is true, so this assertion cannot pass just because the EXIT extra is
        // absent.
        assertFalse(signIn.intent.getBooleanExtra("EXIT", true))
        // Only the path of the sign-in URL is checked, not its host.
        assertTrue(signIn.intent.getStringExtra("URL")!!.endsWith("/cardsvc/login"))
    }
}
