/*
 * Delivers app log entries to the REST backend off the caller's thread. A caller uses the
 * companion's sendAppLog. It packs the fields into an AppLogData, serializes that to JSON as an
 * intent extra and enqueues the intent as work under one fixed job ID. onHandleWork later passes
 * the intent to onHandleIntent, which drops it when no network is available and otherwise routes
 * the send-log action to handleSendAppLog. That method rebuilds the AppLogData from JSON and posts
 * it through RestApi, adding the "auto" cookie as uid and the app version.
 */
package se.jalnevio.app.api

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.gson.Gson
import se.jalnevio.app.JalnevioApplication
import se.jalnevio.app.common.AndroidHelper

class ApiService : JobIntentService() {
    private val appState:JalnevioApplication
        get() = application as JalnevioApplication

    private fun onHandleIntent(intent: Intent) {
        // Work that arrives with no network is discarded, not retried.
        if(!AndroidHelper.isNetworkAvailable(appState)) {
            return
        }

        val action = intent.action
        if(ACTION_SEND_APP_LOG == action)
            handleSendAppLog(intent)
    }

    private fun handleSendAppLog(intent: Intent) {
        try {
            val jsonPayload = intent.getStringExtra(LOG_DATA)
            // Only the fields set by sendAppLog travel in the payload; uid, app OS and app version
            // are filled in later by RestApi.sendAppLog from its own arguments.
            val data = Gson().fromJson<RestApiService.AppLogData>(jsonPayload, RestApiService.AppLogData::class.java)
            val restApi = RestApi.getInstance()
            // Any failure from parsing or from the request is caught below and ignored, and the
            // entry is not sent again.
            restApi.sendAppLog(data.type, data.action, data.severity, data.method, data.message, data.detail, data.attributes, appState.getCookie("auto"), appState.appVersion)
        }catch(e:Throwable) {

        }
    }

    override fun onHandleWork(intent: Intent) {
        onHandleIntent(intent)
    }

    companion object {
        /**
         * JobIntentService expects the same job ID for every enqueue of a given service class.
         */
        private const val SERVICE_JOB_ID = 70

        private const val ACTION_SEND_APP_LOG = "se.jalnevio.app.api.sendAppLog"
        private const val LOG_DATA = "log_data"

        fun sendAppLog(context:Context, logType:String?, action:String?, severity:String?, method:String?, message:String?, detail:String?, attributes:HashMap<String,String>?) {
            val intent = Intent(context, ApiService::class.java)
            intent.action = ACTION_SEND_APP_LOG
            val data = RestApiService.AppLogData()
            data.type = logType
            data.action = action
            data.severity = severity
            data.method = method
            data.message = message
            data.detail = detail
            data.attributes = attributes

            intent.putExtra(LOG_DATA, Gson().toJson(data))
            // The explicit component ties the intent to this service in this package.
            enqueueWork(context, intent.setComponent(ComponentName(context.packageName, ApiService::class.java.name)))
        }

        private fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, ApiService::class.java, SERVICE_JOB_ID, work)
        }
    }
}
