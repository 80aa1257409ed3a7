/*
 * Turns push message intents into notifications or cache refreshes. GcmBroadcastReceiver passes
 * each intent to enqueueWork, and JobIntentService hands it to onHandleWork on a worker thread.
 * onMessage then reads the extras. An openurl action with a url posts a notification; tapping it
 * opens MainActivity through a synthetic back stack. A refreshCache action asks the application to
 * reload its cache. On API 26 and later, updateChannels must have created the channel before any
 * notification can show.
 */
package se.jalnevio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import se.jalnevio.app.common.Logger

class GCMIntentService : JobIntentService() {

    /**
     * Casts the running application, so it throws ClassCastException if the app uses a different
     * Application class.
     */
    private val appState: JalnevioApplication
        get() = application as JalnevioApplication

    private fun onMessage(context: Context, intent: Intent) {
        Logger.d("GCM", "onMessage")

        // Each missing extra falls back to a default. A message with no action counts as openurl,
        // but it still needs a url to produce a notification.
        val action = if (intent.hasExtra("action")) intent.getStringExtra("action") else "openurl"
        val title = if (intent.hasExtra("title")) intent.getStringExtra("title") else "Cardapp"
        val text = if (intent.hasExtra("text")) intent.getStringExtra("text") else ""
        val ticker = if (intent.hasExtra("ticker")) intent.getStringExtra("ticker") else ""
        val info = if (intent.hasExtra("info")) intent.getStringExtra("info") else ""
        val urlvalue = if (intent.hasExtra("url")) intent.getStringExtra("url") else null
        // The noteid arrives as a string. "42" becomes 42, while an absent, null or non-numeric
        // value such as "abc" becomes 0, so all such messages share notification id 0.
        val noteId = if (intent.hasExtra("noteid")) {
            try {
                intent.getStringExtra("noteid")?.toInt() ?: 0
            }
            catch (t: Throwable) {
                0
            }

        } else 0
        Logger.d("GCM", "Action: ${action} id: ${noteId}")

        // Only openurl with a url builds a notification, and refreshCache triggers a cache
        // refresh. Any other action is logged and dropped.
        if (action == "openurl" && urlvalue != null) {
            val builder: Uri.Builder = Uri.parse(urlvalue).buildUpon()
            builder.appendQueryParameter("appcmd", "viapush")

            val url = builder.build().toString()

            // The info extra fills both the content info and the expanded big-text body, while
            // text is the collapsed line.
            val mNotificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentInfo(info)
                    .setTicker(ticker)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(info))

            // MainActivity receives the values under upper-case keys, and URL holds the rewritten
            // url rather than the raw one.
            val mNotificationIntent = Intent(context, MainActivity::class.java)
            mNotificationIntent.putExtra("ACTION", action)

            mNotificationIntent.putExtra("TITLE", title)
            mNotificationIntent.putExtra("TEXT", text)
            mNotificationIntent.putExtra("URL", url)
            mNotificationIntent.putExtra("NOTEID", noteId)

            val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(this) // Build a synthetic back stack
            stackBuilder.addParentStack(MainActivity::class.java) // Add the main Activity to the task stack as the parent.
            stackBuilder.addNextIntent(mNotificationIntent) // Push the content Intent onto the stack.
            mNotificationBuilder.setContentIntent(getPendingIntent(stackBuilder, noteId)) // Get a PendingIntent containing the entire back stack

            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = mNotificationBuilder.build()
            // Sound, lights and auto-cancel are OR-ed into the built notification, so defaults
            // already set by the builder are kept. Tapping the notification removes it.
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
            notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

            // Posting with an id already in use replaces the earlier notification, so messages
            // with the same noteid show as one entry.
            mNotificationManager.notify(noteId, notification)

        } else if (action == "refreshCache") {
            Logger.d("GCM", "calling refreshCache")
            appState.refreshCache(true)
        }
    }

    private fun getPendingIntent(stackBuilder: TaskStackBuilder, noteId: Int): PendingIntent? {
        // The noteid is the request code, so each notification keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT only updates the one with the same id. Platforms from API 31 require
        // an explicit mutability flag.
        return stackBuilder.getPendingIntent(noteId, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Intents without extras carry no message and are skipped.
     */
    private fun onHandleIntent(intent: Intent) {
        if (intent.extras != null) {
            onMessage(this, intent)
        }
    }

    /**
     * JobIntentService calls this on its worker thread, one queued intent at a time.
     */
    override fun onHandleWork(intent: Intent) {
        onHandleIntent(intent)
    }

    companion object {

        /**
         * JobIntentService requires the same job id on every enqueueWork call for this service.
         */
        private const val SERVICE_JOB_ID = 50
        /**
         * The channel created in updateChannels and every notification built in onMessage must use
         * this same id.
         */
        private const val CHANNEL_ID = "jalnevio_01"

        fun updateChannels(context: Context) {
            // Create channels (only in API 26+ because the NotificationChannel class is new and not in the support library)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val channelName = context.getString(R.string.channel_all_name)
                val channelDescription: String = context.getString(R.string.channel_all_description)
                val importance = NotificationManager.IMPORTANCE_DEFAULT

                val mChannel = NotificationChannel(CHANNEL_ID, channelName, importance)
                mChannel.description = channelDescription
                mChannel.setShowBadge(true)
                mChannel.enableLights(true)
                mChannel.lightColor = ContextCompat.getColor(context, R.color.jalnevio_topbar_color)
                mChannel.vibrationPattern = longArrayOf(0, 100, 150, 100, 150, 150)
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        /**
         * GcmBroadcastReceiver calls this. The intent is queued and later delivered to
         * onHandleWork.
         */
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, GCMIntentService::class.java, SERVICE_JOB_ID, work)
        }
    }
}
