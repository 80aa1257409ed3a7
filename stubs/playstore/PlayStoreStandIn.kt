package playstore

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the Play Store, for runs here (test scope): Robolectric has none, so in-app update
 * info never arrives. Named in a test's @Config(shadows = ...), AppUpdateManagerFactory.create
 * hands out Play Core's own FakeAppUpdateManager and keeps it in [manager]. It reports no update
 * unless the test sets one (setUpdateAvailable).
 */
@Implements(AppUpdateManagerFactory::class)
class PlayStore {
    companion object {
        var manager: FakeAppUpdateManager? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).also { manager = it }
    }
}
