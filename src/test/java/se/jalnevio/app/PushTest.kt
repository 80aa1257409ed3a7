/*
 * Feeds push messages to MessagingService and checks which intent service each one is queued for.
 * It then runs the queued jobs and checks the notifications they post, their channel and the URL
 * each one opens. A refreshCache message is shown to reach the card service. Registration is
 * checked with and without the notification permission, including the token and user id handed to
 * Pinpoint.
 */
package se.jalnevio.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import cardservice.CardServiceStub
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import playservices.FcmToken
import playservices.PlayServicesAvailable
import se.jalnevio.app.notification.MessagingService

/** Push messages and the registration for them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingJobScheduler::class])
class PushTest {
    /**
     * A fresh folder per test, deleted afterwards by the JUnit rule.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun messagesGoToCioGcmOrPinpointAndBecomeNotificationsOrRefreshes() {
        // Clearing the queue first lets the check below see only this test's jobs.
        RecordingJobScheduler.queued.clear()
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        val receive = { data: Map<String, String> ->
            service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
        }
        // Messages carrying CIO delivery keys go to CIOIntentService.
        receive(mapOf("CIO-Delivery-Token" to "token-1", "CIO-Delivery-ID" to "delivery-1", "title" to "Hi",
            "body" to "Text", "link" to "https://portal.example/news"))
        receive(mapOf("action" to "openurl", "url" to "https://portal.example/offer", "title" to "Offer", "noteid" to "5"))
        receive(mapOf("pinpoint.notification.body" to "Hello", "pinpoint.notification.title" to "Pinpoint"))
        // A raw RECEIVE broadcast is also sent to the app's own package.
        app.sendOrderedBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).putExtra("action", "openurl"), null)
        ShadowLooper.idleMainLooper()
        // From these four deliveries, one CIOIntentService job and then two GCMIntentService jobs
        // are expected.
        assertEquals(listOf(CIOIntentService::class.java.name, GCMIntentService::class.java.name, GCMIntentService::class.java.name),
            RecordingJobScheduler.queued.map { it.first.service.className })

        // The channels exist before the queued jobs post their notifications.
        GCMIntentService.updateChannels(app)
        runQueuedWork()
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.channel_all_name), notificationManager.getNotificationChannel("jalnevio_01").name)
        val notifications = shadowOf(notificationManager).allNotifications
        // Two notifications result, both in the jalnevio_01 channel.
        assertEquals(listOf("jalnevio_01", "jalnevio_01"), notifications.map { it.channelId })
        // Each opens MainActivity with its own message's URL.
        val opens = notifications.map { shadowOf(it.contentIntent).savedIntents.last() }
        assertEquals(setOf(MainActivity::class.java.name), opens.map { it.component?.className }.toSet())
        // The viapush command is appended to each message's link.
        assertEquals(setOf("https://portal.example/news?appcmd=viapush", "https://portal.example/offer?appcmd=viapush"),
            opens.map { it.getStringExtra("URL") }.toSet())

        CardServiceStub(folder.newFolder()).start().use { stub ->
            receive(mapOf("action" to "refreshCache"))
            runQueuedWork()
            waitUntil { "GET cards.example/cardsvc/app-manifest" in stub.requests }
        }
    }

    @Test
    @Config(shadows = [PlayServicesAvailable::class, FcmToken::class])
    fun registerStoresTheTokenForPinpointAndTheChannelOnlyWithNotificationsAllowed() {
        FcmToken.token = "fcm-token-1"
        app.setCookie("auto", "AbC42")
        CloudMessaging.register(app)
        ShadowLooper.idleMainLooper()
        // Without the notification permission, register stores no device token.
        assertEquals("", app.appSettings.getString("app-device-token", ""))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CloudMessaging.register(app)
        ShadowLooper.idleMainLooper()
        assertEquals("fcm-token-1", app.appSettings.getString("app-device-token", ""))
        val pinpoint = JalnevioApplication.getPinpointManager(app)!!
        assertEquals("fcm-token-1", pinpoint.notificationClient.deviceToken)
        // The Pinpoint user id is the auto cookie in lower case, so AbC42 becomes abc42.
        assertEquals("abc42", pinpoint.targetingClient.currentEndpoint().user.userId)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("jalnevio_01")
        // The channel is in place once registration runs with the permission.
        assertEquals(app.getString(R.string.channel_all_name), channel.name)
    }
}
