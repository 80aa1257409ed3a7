/*
 * Routes incoming Firebase push messages to one of three handlers, chosen by keys in the data
 * payload. Pinpoint-keyed messages go to the Pinpoint notification client, delivery-token messages
 * are repacked into an Intent for CIOIntentService, and every other data message is forwarded
 * whole to GCMIntentService. A token refresh re-registers through CloudMessaging, and a
 * notification payload is only logged.
 */
package se.jalnevio.app.notification

import android.content.Intent
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationDetails
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import se.jalnevio.app.CIOIntentService
import se.jalnevio.app.CloudMessaging
import se.jalnevio.app.GCMIntentService
import se.jalnevio.app.JalnevioApplication
import se.jalnevio.app.common.Logger

class MessagingService : FirebaseMessagingService() {
    private val logTag = this::class.java.name

    /**
     * The cast runs on every access and throws ClassCastException if the application is not a
     * JalnevioApplication.
     */
    private val appState
        get() = application as JalnevioApplication

    override fun onNewToken(token: String) {
        Logger.d(logTag, "Refreshed token")
        // The new token itself is not passed; registration receives only the application state.
        CloudMessaging.register(appState)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.d(logTag, "From: ${remoteMessage.from}")

        // Messages without a data payload skip all routing, so only the notification logging below
        // runs.
        if (remoteMessage.data.isNotEmpty()) {
            Logger.d(logTag, "Message data payload: ${remoteMessage.data}")
            // Branch order matters: a payload holding both the Pinpoint key and the delivery-token
            // key goes to Pinpoint only.
            when {
                /**
                 * Messages carrying the "pinpoint.notification.body" key are handled by AWS Pinpoint
                 */
                remoteMessage.data.containsKey("pinpoint.notification.body") -> {
                    // If no Pinpoint manager is available, the null-safe call at the end silently
                    // drops the message.
                    val pinpointNotificationClient =
                        JalnevioApplication.getPinpointManager(applicationContext)?.notificationClient
                    // Construct notification data.
                    val notificationDetails = NotificationDetails.builder()
                        .from(remoteMessage.from)
                        .mapData(remoteMessage.data)
                        .intentAction("com.amazonaws.intent.fcm.NOTIFICATION_OPEN")
                        .notificationChannelId("jalnevio_01")
                        .build()
                    pinpointNotificationClient?.handleNotificationReceived(notificationDetails)
                }
                remoteMessage.data.containsKey("CIO-Delivery-Token") -> {
                    val intent = Intent()
                    val data: Map<String, String> = HashMap(remoteMessage.data)
                    val pushToken = data["CIO-Delivery-Token"]
                    val msgId = data["CIO-Delivery-ID"]
                    val title = data["title"]
                    val body = data["body"]
                    val image = data["image"]
                    val link = data["link"]

                    // Payload keys are renamed for the service: "body" becomes "text", "link"
                    // becomes "url", and "image" becomes "image_url"; absent keys become null
                    // extras.
                    intent.putExtra("title", title)
                    intent.putExtra("text", body)
                    intent.putExtra("url", link)
                    intent.putExtra("image_url", image)
                    intent.putExtra("CIO-Delivery-Token", pushToken)
                    intent.putExtra("CIO-Delivery-ID", msgId)
                    CIOIntentService.enqueueWork(application, intent)
                }
                else -> {
                    /**
                     * Any other data message is passed on to GCMIntentService
                     */
                    GCMIntentService.enqueueWork(application, remoteMessage.toIntent())
                }
            }
        }

        // This runs independently of the data routing, so a message carrying both parts is routed
        // and also logged.
        remoteMessage.notification?.let {
            Logger.d(logTag, "Message notification body: ${it.body}")
        }
    }
}
