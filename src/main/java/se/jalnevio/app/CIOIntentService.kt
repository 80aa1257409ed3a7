/*
 * Turns an incoming push intent into a system notification from a JobIntentService worker. Work
 * enters through the companion's enqueueWork and reaches onHandleWork, and it goes on to onMessage
 * only when the intent carries extras. onMessage reads the message fields, filling in defaults.
 * For the openurl action with a URL, it builds a notification, may fetch a large icon, and wraps a
 * MainActivity intent with its parent back stack in a PendingIntent keyed by the note id. The note
 * id is also the notification id, so a repeated id replaces the notification already shown.
 */
package se.jalnevio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import java.net.URL

import se.jalnevio.app.Constants.CIO_DELIVERY_ID
import se.jalnevio.app.Constants.CIO_DELIVERY_TOKEN
import se.jalnevio.app.Constants.I_ACTION
import se.jalnevio.app.Constants.I_NOTEID
import se.jalnevio.app.Constants.I_TEXT
import se.jalnevio.app.Constants.I_TITLE
import se.jalnevio.app.Constants.I_URL
import se.jalnevio.app.Constants.LOG_TYPE_CIO
import se.jalnevio.app.Constants.PUSH_ACTION_OPENURL
import se.jalnevio.app.common.Logger

class CIOIntentService : JobIntentService() {

    private fun onMessage(context: Context, intent: Intent) {
        // Each field falls back to a default when its extra is absent. Because action defaults to
        // openurl, an intent without an "action" extra still takes the openurl path.
        val action = if (intent.hasExtra("action")) intent.getStringExtra("action") else PUSH_ACTION_OPENURL
        val title = if (intent.hasExtra("title")) intent.getStringExtra("title") else "Member Card"
        val text = if (intent.hasExtra("text")) intent.getStringExtra("text") else ""
        val ticker = if (intent.hasExtra("ticker")) intent.getStringExtra("ticker") else ""
        val info = if (intent.hasExtra("info")) intent.getStringExtra("info") else ""
        val iconUrl = if (intent.hasExtra("image_url")) intent.getStringExtra("image_url") else null
        val url = if (intent.hasExtra("url")) intent.getStringExtra("url") else null
        val token = if (intent.hasExtra(CIO_DELIVERY_TOKEN)) intent.getStringExtra(CIO_DELIVERY_TOKEN) else ""
        val deliveryId = if (intent.hasExtra(CIO_DELIVERY_ID)) intent.getStringExtra(CIO_DELIVERY_ID) else ""
        // Only a numeric noteid is kept. For example, "42" gives 42, while "abc" or a missing
        // extra gives 0, so all such messages share id 0 and replace each other.
        val noteId = if (intent.hasExtra("noteid")) intent.getStringExtra("noteid")?.let { it.toIntOrNull() }  ?: 0 else 0
        Logger.d(LOG_TYPE_CIO, "Action: $action")

        // Only PUSH_ACTION_OPENURL is matched here; any other action is logged above and shows
        // nothing.
        when (action) {
            PUSH_ACTION_OPENURL -> {
                // Without a url extra, no notification is posted.
                url?.let {
                    val viaPushUrl = Uri.parse(it).buildUpon().appendQueryParameter("appcmd", "viapush").build().toString()
                    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentInfo(info)
                        .setTicker(ticker)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(info))

                    // The icon download runs on the worker thread. Any error, or a stream that
                    // does not decode to a bitmap, is dropped, and the notification is posted
                    // without a large icon.
                    try {
                        iconUrl?.let {
                            val url = URL(iconUrl)
                            val bmp = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                            if (bmp != null) {
                                builder.setLargeIcon(bmp)
                            }
                        }
                    } catch (dontCare: Throwable) { }

                    // Carries the message fields to MainActivity, with the viapush URL in place of
                    // the raw one.
                    val mainIntent = Intent(this, MainActivity::class.java)
                    mainIntent.putExtra(I_ACTION, action)
                    mainIntent.putExtra(I_TITLE, title)
                    mainIntent.putExtra(I_TEXT, text)
                    mainIntent.putExtra(I_URL, viaPushUrl)
                    mainIntent.putExtra(I_NOTEID, noteId)
                    mainIntent.putExtra(CIO_DELIVERY_TOKEN, token)
                    mainIntent.putExtra(CIO_DELIVERY_ID, deliveryId)
                    // Adds MainActivity's declared parent activities, so Back from the opened
                    // screen follows that stack.
                    val stackBuilder = TaskStackBuilder.create(this)
                    stackBuilder.addParentStack(MainActivity::class.java)
                    stackBuilder.addNextIntent(mainIntent)

                    val pendingIntent = getPendingIntent(stackBuilder, noteId)
                    builder.setContentIntent(pendingIntent)

                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val notification = builder.build()
                    // Sound and lights are added to the defaults after build(). FLAG_AUTO_CANCEL
                    // removes the notification when it is tapped.
                    notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
                    notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
                    notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
                    notificationManager.notify(noteId, notification)
                }
            }
        }
    }

    private fun getPendingIntent(tsb: TaskStackBuilder, noteId: Int): PendingIntent? {
        // The noteid is the request code, so each notification keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT only replaces the extras of the one with the same id. FLAG_IMMUTABLE
        // stops receivers from changing the intent.
        return tsb.getPendingIntent(noteId, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    /**
     * Intents with no extras are ignored.
     */
    private fun onHandleIntent(intent: Intent) {
        val extras = intent.extras
        if (extras != null) {
            onMessage(this, intent)
        }
    }

    /**
     * JobIntentService calls this on its background thread for each enqueued intent.
     */
    override fun onHandleWork(intent: Intent) {
        onHandleIntent(intent)
    }

    companion object {
        /**
         * Every enqueueWork call uses this one job id for this service class.
         */
        private val SERVICE_JOB_ID = 60
        /**
         * On Android 8 and later, a notification posted to a channel id with no existing channel
         * is not shown.
         */
        private val CHANNEL_ID = "jalnevio_01"
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, CIOIntentService::class.java, SERVICE_JOB_ID, work)
        }
    }
}
