/*
 * Builds explicit intents for the app's window and card activities, passing settings as the
 * METHOD, URL, EXIT and ORIENTATION extras through chained calls; callers read intent when they
 * are done.
 */
package se.jalnevio.app.common

import android.app.Activity
import android.content.Intent
import se.jalnevio.app.CardActivity
import se.jalnevio.app.WindowActivity

class WindowIntentBuilder private constructor(activity: Activity, type: WindowIntentType) {
    var intent: Intent?

    init {
        if(type == WindowIntentType.CARD) {
            // CARD opens CardActivity with no animation; SIGN_IN and URL both open WindowActivity
            // and differ only in the METHOD extra.
            intent = Intent(activity, CardActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        } else {
            intent = Intent(activity, WindowActivity::class.java)
        }

        // METHOD holds the enum constant's name, for example "CARD".
        intent?.putExtra("METHOD", type.name)
    }

    fun withUrl(url: String): WindowIntentBuilder {
        intent?.putExtra("URL", url)
        return this
    }

    fun withExitButton(exitEnabled: Boolean): WindowIntentBuilder {
        intent?.putExtra("EXIT", exitEnabled)
        return this
    }

    fun withOrientation(orientation: Int): WindowIntentBuilder {
        intent?.putExtra("ORIENTATION", orientation)
        return this
    }

    enum class WindowIntentType { SIGN_IN, URL, CARD }

    companion object {
        fun create(activity: Activity, type: WindowIntentType): WindowIntentBuilder {
            return WindowIntentBuilder(activity, type)
        }
    }
}
