package playservices

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the Google Play services app, for runs here (test scope): Robolectric has none, so
 * its check always fails. Named in a test's @Config(shadows = ...), it reports the services as
 * available. Nothing else of Play services is replaced.
 */
@Implements(GooglePlayServicesUtil::class)
class PlayServicesAvailable {
    companion object {
        @JvmStatic
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }
}

/**
 * Stand-in for FCM's servers, for runs here (test scope): they hand out the device token, and
 * can't be reached. Named in a test's @Config(shadows = ...), FirebaseMessaging.getToken() answers
 * with the [token] that the run sets; the rest of FirebaseMessaging is the real one.
 */
@Implements(FirebaseMessaging::class)
class FcmToken {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        var token: String? = null
    }
}
