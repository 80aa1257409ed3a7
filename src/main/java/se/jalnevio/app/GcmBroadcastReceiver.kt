/*
 * Receives push broadcasts and points each intent at GCMIntentService, which handles it on a
 * worker thread. It then reports RESULT_OK to the sender.
 */
package se.jalnevio.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.legacy.content.WakefulBroadcastReceiver

class GcmBroadcastReceiver : WakefulBroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // start the service running on a worker thread
        val component = ComponentName(context.packageName, GCMIntentService::class.java.name)
        GCMIntentService.enqueueWork(context, intent.setComponent(component))

        resultCode = Activity.RESULT_OK
    }
}
