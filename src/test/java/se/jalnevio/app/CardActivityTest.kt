/*
 * Starts CardActivity through startCard with a card intent. It checks that the activity takes the
 * requested orientation, goes full screen and loads the given URL, and then feeds link clicks to
 * its web view client. A contentview link finishes the card with RESULT_OK and returns the link in
 * the URL extra, while a close link just finishes it.
 */
package se.jalnevio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardActivityTest {

    @Test
    fun cardOpensFullScreenInItsOrientationAndClosesOnCommands() {
        val url = "https://jalnevio.com/cardsvc/card?appcmd=cardlandscape"
        val intent = Intent(app, CardActivity::class.java).putExtra("METHOD", "CARD").putExtra("URL", url)
            .putExtra("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        val card = startCard(intent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, card.requestedOrientation)
        assertTrue(card.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val webView = card.findViewById<JalnevioWebView>(R.id.webViewContent)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://portal.example/news?appcmd=contentview")
        assertTrue(card.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(card).resultCode)
        assertEquals("https://portal.example/news?appcmd=contentview", shadowOf(card).resultIntent.getStringExtra("URL"))

        // A second card is started because the first one is already finishing.
        val other = startCard(intent)
        other.findViewById<JalnevioWebView>(R.id.webViewContent).let {
            it.getWebViewClient().shouldOverrideUrlLoading(it, "https://jalnevio.com/cardsvc/card?appcmd=close")
        }
        assertTrue(other.isFinishing)
    }
}
