/*
 * Each test acts on the application through app and JalnevioApplication, then checks settings,
 * cookies, started activities or the analytics session client. The sign-in and start-URL tests
 * show the lookup order: a stored value outranks a cookie, and a cookie outranks the built-in
 * portal address.
 */
package se.jalnevio.app

import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The application's own jobs: sign-out, analytics sessions, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun signOutClearsCookiesCacheAndSettingsAndRestartsMain() {
        app.setCookie("auto", "42")
        app.appSettings.setString("app-uid", "42")
        app.appSettings.setString("app-start_url", "https://portal.example/start")
        app.appSettings.setString("app-cache-current-folder", "etag1")
        // A folder named after the stored ETag holds one file, so the test can see sign-out delete
        // the cache.
        val cached = File(app.filesDir, "etag1/card").apply { parentFile!!.mkdirs(); writeText("card") }

        app.signOut()

        assertEquals("", app.getCookie("auto"))
        assertFalse(cached.exists())
        // These read back as empty strings rather than the default "x", so sign-out stores empty
        // values instead of removing the keys.
        assertEquals("", app.appSettings.getString("app-uid", "x"))
        assertEquals("", app.appSettings.getString("app-start_url", "x"))
        assertEquals("", app.appSettings.getString("app-cache-current-folder", "x"))
        // Sign-out ends by starting MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun foregroundAndBackgroundStartAndStopThePinpointSession() {
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "se.jalnevio.app.androidx-startup")
        val sessionClient = JalnevioApplication.getPinpointManager(app)!!.sessionClient
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(app.appInBackground)
        // The session is visible only through toString here, and a running session prints no null
        // session.
        assertFalse(sessionClient.toString(), sessionClient.toString().contains("session: <null>"))

        controller.pause().stop()
        // The main looper is run one second forward before the background flag and the session are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(app.appInBackground)
        assertTrue(sessionClient.toString(), sessionClient.toString().contains("session: <null>"))
    }

    @Test
    fun signedInByStoredUidThenAutoCookieThenJalnevioIdCookie() {
        assertFalse(app.isUserSignedIn)
        app.setCookie("jalnevio.id", "J1")
        assertTrue(app.isUserSignedIn)

        // With the id cookie cleared, the stored uid alone signs the user in, and that check also
        // writes the uid into the auto cookie.
        app.setCookie("jalnevio.id", "")
        app.appSettings.setString("app-uid", "42")
        assertTrue(app.isUserSignedIn)
        assertEquals("42", app.getCookie("auto"))
    }

    @Test
    fun defaultContentUrlIsStoredStartUrlThenCookieThenPortal() {
        // With neither a stored start URL nor the cookie, the portal address is the default.
        assertEquals("https://portal.example/se", app.defaultContentUrl)
        app.setCookie("app-start-url", "https://portal.example/cookie")
        assertEquals("https://portal.example/cookie", app.defaultContentUrl)
        app.appSettings.setString("app-start_url", "https://portal.example/stored")
        assertEquals("https://portal.example/stored", app.defaultContentUrl)
    }
}
