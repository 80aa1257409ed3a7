/*
 * Checks, under Robolectric, the rules that the app's link, cookie and cache code keeps.
 * AppCommand.parseUrl turns a URL into a command. CommandHandler.handle chooses between an outside
 * intent, storing a cookie and loading in the app. CookieHelper.getCookie reads one value from the
 * WebView cookie store, and FileSystemCacheStorage keeps each cached file only together with its
 * meta file. Every test works on the shared application from TestSupport's app.
 */
package se.jalnevio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.jalnevio.app.common.AppCommand
import se.jalnevio.app.common.CommandAction.ActionType
import se.jalnevio.app.common.CommandHandler
import se.jalnevio.app.common.CookieHelper
import se.jalnevio.app.impl.FileSystemCacheStorage
import java.io.ByteArrayInputStream
import java.io.File

/** The rules the jobs rest on: commands in links, plain links, cookies and the cache's files. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun parseUrlAppliesHostRulesBeforeAppcmd() {
        // Both win paths give WIN, and the first one carries appcmd=close, so the host and path
        // rules are checked before the query is read.
        assertEquals(AppCommand.WIN, AppCommand.parseUrl("https://a.example/cardsvc/win?appcmd=close"))
        assertEquals(AppCommand.WIN, AppCommand.parseUrl("https://studentcard.example/offers/win"))
        // Urlbouncer paths on the card hosts give BROWSER, again whatever appcmd says.
        assertEquals(AppCommand.BROWSER, AppCommand.parseUrl("https://studentcard.example/urlbouncer?appcmd=close"))
        assertEquals(AppCommand.BROWSER, AppCommand.parseUrl("https://alumnicard.example/urlbouncer"))
        // The appcmd value is matched case-sensitively: "close" gives CLOSE, while "Close" and
        // unknown values fall to NONE.
        assertEquals(AppCommand.CLOSE, AppCommand.parseUrl("https://a.example/page?appcmd=close"))
        assertEquals(AppCommand.NONE, AppCommand.parseUrl("https://a.example/page?appcmd=Close"))
        assertEquals(AppCommand.NONE, AppCommand.parseUrl("https://a.example/page?appcmd=unknown"))
        // Empty, null and non-web URLs all give NONE instead of throwing.
        assertEquals(AppCommand.NONE, AppCommand.parseUrl(""))
        assertEquals(AppCommand.NONE, AppCommand.parseUrl(null))
        assertEquals(AppCommand.NONE, AppCommand.parseUrl("mailto:member@a.example"))
    }

    @Test
    fun plainLinksBecomeIntentsOnlyWhenAnAppTakesThem() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Each call runs the full handler on the shared application and keeps only the chosen
        // action.
        val action = { url: String -> CommandHandler.handle(app, activity, url).commandAction }

        // No package in the shadow package manager resolves mailto yet, so the link is dropped
        // (NONE).
        assertEquals(ActionType.NONE, action("mailto:member@a.example").action)
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:member@a.example"))
        // Registering a resolver for exactly this SENDTO intent is what turns the same link into
        // OPEN_INTENT.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail.app"; name = "Mail" }
        })
        assertEquals(ActionType.OPEN_INTENT, action("mailto:member@a.example").action)
        assertEquals(Intent.ACTION_SENDTO, action("mailto:member@a.example").intent?.action)
        // Tel links map to ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, action("tel:123").intent?.action)
        // This custom scheme is expected to give OPEN_INTENT with no resolver registered for it.
        assertEquals(ActionType.OPEN_INTENT, action("bankid:///?autostarttoken=1").action)

        // A jalnevio_id parameter on portal.example is stored as the jalnevio.id cookie, and the
        // link itself is consumed (NONE).
        assertEquals(ActionType.NONE, action("https://portal.example/x?jalnevio_id=J7").action)
        assertEquals("J7", app.getCookie("jalnevio.id"))
        // On another host the same parameter opens the page in the app and is not stored: the
        // cookie stays J7.
        assertEquals(ActionType.OPEN_SELF, action("https://other.example/x?jalnevio_id=J8").action)
        assertEquals("J7", app.getCookie("jalnevio.id"))
        assertEquals(ActionType.OPEN_SELF, action("https://portal.example/x").action)
    }

    @Test
    fun cookieValuesKeepTheirEqualSignsAndNamesWithoutValueReadEmpty() {
        // The value "a=b" checks that the cookie header is split only at the first '='.
        CookieManager.getInstance().setCookie("portal.example", "token=a=b; Path=/")
        CookieManager.getInstance().setCookie("portal.example", "flag; Path=/")
        assertEquals("a=b", CookieHelper.getCookie("https://portal.example", "token"))
        assertEquals("", CookieHelper.getCookie("https://portal.example", "flag"))
        // Another host and an unparsable URL both read as an empty string, not null.
        assertEquals("", CookieHelper.getCookie("https://other.example", "token"))
        assertEquals("", CookieHelper.getCookie("not a url", "token"))
    }

    @Test
    fun cacheEntriesExistOnlyWithTheirMetaFileAndVersion() {
        val storage = FileSystemCacheStorage(app.filesDir)
        val downloader = ManifestCacheDownloader(app, storage)
        // This manifest is built with no response and an empty string; it serves only as the outer
        // instance for entries.
        val manifest = downloader.CacheManifestFile(app, null, "")
        val url = "https://jalnevio.com/cardsvc/card/front.html"
        val entry = manifest.CacheManifestEntry("v1|$url")
        val response = HttpInterface.Response().apply {
            contentType = "text/html"
            contentEncoding = "utf-8"
            setHeaders(mapOf("ETag" to listOf("e1")))
            content = ByteArrayInputStream("<p>card</p>".toByteArray())
        }
        // putContent writes the content plus a ".info" meta file into the folder.
        assertTrue(storage.putContent("folder", entry, response))
        val meta = File(app.filesDir, "folder").listFiles()!!.single { it.name.endsWith(".info") }
        // The meta file has three lines: "contentType;encoding", the entry's version id, then the
        // ETag, so here "text/html;utf-8", "v1", "e1".
        assertEquals("text/html;utf-8\nv1\ne1", meta.readText())

        assertTrue(storage.contentExist("folder", entry))
        // contentExist also compares versions: the same URL under v2 does not match the stored v1.
        assertFalse(storage.contentExist("folder", manifest.CacheManifestEntry("v2|$url")))
        // getContent looks an entry up by URL alone and reads its encoding back from the meta
        // file.
        assertEquals("utf-8", storage.getContent("folder", url)!!.encoding)
        assertNull(storage.getContent("folder", "https://portal.example/front.html"))

        // Removing only the meta file makes the entry absent for both calls, although the content
        // file is still there.
        meta.delete()
        assertFalse(storage.contentExist("folder", entry))
        assertNull(storage.getContent("folder", url))

        // The row "broken" has no '|', so reading entries throws IndexOutOfBoundsException and the
        // whole listing fails, not only that row.
        val rows = HttpInterface.Response().apply { content = ByteArrayInputStream("v1|$url\nbroken".toByteArray()) }
        assertThrows(IndexOutOfBoundsException::class.java) { downloader.CacheManifestFile(app, rows, "").entries }
    }
}
