/*
 * Runs the cache refresh, the member-data refresh and push-action logging against a
 * CardServiceStub started per test over a temporary folder of card files. The work completes off
 * the test thread, so each test waits on broadcasts, settings or the stub's recorded requests.
 * Each stub is closed through use. RecordingJobScheduler keeps scheduled jobs so that one test can
 * run them by hand.
 */
package se.jalnevio.app

import android.content.Intent
import cardservice.CardServiceStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import se.jalnevio.app.api.ApiService
import se.jalnevio.app.common.AppDataHelper
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/** The jobs that talk to the card service and its REST API, here its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingJobScheduler::class])
class CardServiceTest {
    /**
     * A fresh folder per test, deleted afterwards by the JUnit rule.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun refreshCacheKeepsCardsUnderTheETagAndTheCardIsServedFromIt() {
        val cards = folder.newFolder("cards")
        File(cards, "front.html").writeText("<p>front</p>")
        File(cards, "back.html").writeText("<p>back</p>")
        CardServiceStub(cards).start().use { stub ->
            val refreshes = { shadowOf(app).broadcastIntents.count { it.action == "se.jalnevio.app.CACHE_UPDATED" } }
            app.refreshCache(true)
            waitUntil { refreshes() == 1 }
            // The current-folder setting names the ETag folder that later reads use.
            assertEquals(stub.eTag(), app.appSettings.getString("app-cache-current-folder", ""))
            assertEquals(4, File(app.filesDir, stub.eTag()).list()!!.size)

            // An unforced refresh straight after a forced one sends nothing. The sleep gives any
            // background request time to appear before the empty check.
            stub.requests.clear()
            app.refreshCache(false)
            Thread.sleep(300)
            assertEquals(emptyList<String>(), stub.requests)

            // After one file changes, a forced refresh fetches the manifest and then downloads
            // only back.html, not front.html.
            File(cards, "back.html").writeText("<p>new back</p>")
            app.refreshCache(true)
            waitUntil { refreshes() == 2 }
            assertEquals(stub.eTag(), app.appSettings.getString("app-cache-current-folder", ""))
            assertEquals(listOf("GET cards.example/cardsvc/app-manifest", "GET jalnevio.com/cardsvc/card/back.html"), stub.requests)
            // Only the new ETag folder is left with files, so the old cache is emptied after the
            // switch.
            assertEquals(listOf(stub.eTag()), app.filesDir.list()!!.filter { File(app.filesDir, it).list()!!.isNotEmpty() })

            // The card URL is answered from the cache by interception, with the type text/html and
            // the stored file's body.
            val url = CardServiceStub.CARD_URL_BASE + "front.html"
            val intent = Intent(app, CardActivity::class.java).putExtra("METHOD", "CARD").putExtra("URL", url)
            val webView = startCard(intent).findViewById<JalnevioWebView>(R.id.webViewContent)
            @Suppress("DEPRECATION")
            val response = webView.getWebViewClient().shouldInterceptRequest(webView, url)!!
            assertEquals("text/html", response.mimeType)
            assertEquals("<p>front</p>", response.data.reader().readText())
        }
    }

    @Test
    fun anUnforcedRefreshAfterFiveMinutesAsksOnlyForTheManifestWhenUnchanged() {
        val cards = folder.newFolder("cards")
        File(cards, "front.html").writeText("<p>front</p>")
        CardServiceStub(cards).start().use { stub ->
            app.appSettings.setString("app-cache-current-folder", stub.eTag())
            // A last refresh six minutes ago is past the five-minute limit, so this unforced
            // refresh does run.
            app.appSettings.setDate("app-cache-last-refreshed", Date(System.currentTimeMillis() - 6 * 60_000))
            app.refreshCache(false)
            waitUntil { stub.requests.isNotEmpty() }
            Thread.sleep(300)
            // The ETag matches the stored folder, so only the manifest is fetched and the folder
            // setting stays.
            assertEquals(listOf("GET cards.example/cardsvc/app-manifest"), stub.requests)
            assertEquals(stub.eTag(), app.appSettings.getString("app-cache-current-folder", ""))
        }
    }

    @Test
    fun appDataStoresTheMemberAndAnExpiredMemberIsSignedOut() {
        CardServiceStub(folder.newFolder()).start().use { stub ->
            val member = mapOf("uid" to "42", "member_type" to "staff", "jalnevio_id" to "J42",
                "start_url" to "https://members.example/se/start", "theme_color" to "#112233", "valid_to" to "2099-12-31")
            // The auto cookie carries uid 42, the same uid as this member.
            stub.members.add(member)
            app.setCookie("auto", "42")
            AppDataHelper.refreshAppData(app)
            // The ROLE_CHANGED broadcast marks the end of the refresh.
            waitUntil { shadowOf(app).broadcastIntents.any { it.action == "se.jalnevio.app.ROLE_CHANGED" } }
            assertEquals("staff", app.appSettings.getString("app-member_type", ""))
            assertEquals("https://members.example/se/start", app.appSettings.getString("app-start_url", ""))
            assertEquals("#112233", app.appSettings.getString("app-theme_color", ""))
            // The current domain is the scheme and host of start_url.
            assertEquals("https://members.example", app.currentDomainUrl)
            // jalnevio_id becomes the jalnevio.id cookie.
            assertEquals("J42", app.getCookie("jalnevio.id"))
            assertEquals("42", app.getCookie("auto"))

            // A valid_to in the past makes the same refresh sign the member out: MainActivity
            // restarts, and the uid and the auto cookie are cleared.
            stub.members[0] = member + ("valid_to" to "2000-01-01")
            AppDataHelper.refreshAppData(app)
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            assertEquals("", app.appSettings.getString("app-uid", "x"))
            assertEquals("", app.getCookie("auto"))
        }
    }

    @Test
    fun openingACioNotificationPostsAPushActionLog() {
        CardServiceStub(folder.newFolder()).start().use { stub ->
            app.setCookie("auto", "42")
            val intent = Intent(app, MainActivity::class.java).putExtra("ACTION", "openurl")
                .putExtra("URL", "https://portal.example/se/news?appcmd=viapush").putExtra("TEXT", "Hello")
                .putExtra("CIO-Delivery-Token", "token-1").putExtra("CIO-Delivery-ID", "delivery-1")
            RecordingJobScheduler.queued.clear()
            // Opening MainActivity with the CIO delivery extras schedules exactly one ApiService
            // job.
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            assertEquals(ApiService::class.java.name, RecordingJobScheduler.queued.single().first.service.className)
            // Running the recorded job posts the log entry to the stub.
            runQueuedWork()
            val entry = stub.appLog.single()
            // The entry is JSON carrying the PushAction action and both delivery values.
            assertTrue(entry, entry.contains("\"action\":\"PushAction\"") && entry.contains("token-1") && entry.contains("delivery-1"))
        }
    }
}
