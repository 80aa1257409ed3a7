/*
 * Registers the device for Firebase push when the app enables it and Google Play services are
 * usable. Once the token arrives, it is saved in app settings and registered with Pinpoint's
 * notification client. If the "auto" cookie is set, its lowercased value becomes the endpoint user
 * id and the profile is updated. Notification channels are refreshed last. The try block covers
 * only the setup, because the completion listener runs later, outside it.
 */
package se.jalnevio.app

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import se.jalnevio.app.Constants.COOKIE_AUTO
import se.jalnevio.app.Constants.SETTING_APP_DEVICE_TOKEN
import se.jalnevio.app.common.Logger

object CloudMessaging {
    private const val logTag = "CloudMessaging"
    fun register(app: JalnevioApplication) {
        try {
            if (app.cloudMessagingEnabled) {
                val appCtx = app.applicationContext
                if (checkPlayServices(appCtx)) {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task: Task<String?> ->
                        if (!task.isSuccessful) {
                            Logger.d(logTag, "Get token failed: " + task.exception)
                            return@addOnCompleteListener
                        }

                        val token: String? = task.result
                        // For example, cookie "AB12" gives user id "ab12". An empty cookie skips
                        // the endpoint update below.
                        val userId = app.getCookie(COOKIE_AUTO).lowercase()
                        setDeviceToken(app, token)
                        val pinpointManager = JalnevioApplication.getPinpointManager(app.applicationContext)
                        pinpointManager?.notificationClient?.registerDeviceToken(token)
                        if (userId.isNotEmpty()) {
                            val targetingClient = pinpointManager?.targetingClient
                            // The endpoint user is changed, set back on the current endpoint, and
                            // then sent by updateEndpointProfile.
                            val user = targetingClient?.currentEndpoint()?.user
                            user?.userId = userId
                            val profile = targetingClient?.currentEndpoint()
                            profile?.user = user
                            targetingClient?.updateEndpointProfile()
                        }
                        GCMIntentService.updateChannels(app.applicationContext)
                    }
                }
            }
        } catch (ex: Throwable) {}
    }

    private fun checkPlayServices(context: Context): Boolean {
        // Returns false on any non-SUCCESS code. It logs only when the error is not
        // user-recoverable.
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.e(logTag, "This device is not supported")
            }
            return false
        }
        return true
    }

    private fun setDeviceToken(app: JalnevioApplication, deviceToken: String?) {
        // A null token is stored as an empty string.
        app.appSettings.setString(SETTING_APP_DEVICE_TOKEN, deviceToken ?: "")
    }
}
