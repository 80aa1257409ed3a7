/*
 * Fetches the member's app data from the backend on a new thread and copies it into app settings
 * and cookies. refreshAppData picks an auth token from the stored cookies and calls
 * RestApi.getAppData. updateAppDataSettings rejects a member with any null field, then writes the
 * settings, the cookies and the domain URL. When the member type changed or no uid had been
 * stored, it refreshes the cache and broadcasts ROLE_CHANGED, which BaseActivity's receiver turns
 * into onRoleChange. Every accepted member ends with checkIfValid.
 */
package se.jalnevio.app.common

import android.content.Intent
import se.jalnevio.app.JalnevioApplication
import se.jalnevio.app.api.RestApi
import se.jalnevio.app.api.RestApiService

object AppDataHelper {

    fun refreshAppData(app:JalnevioApplication) {
        // Because of this thread, updateAppDataSettings also runs on the worker thread rather than
        // the main thread.
        object:Thread() {
            override fun run() {
                try {
                    var authToken = ""

                    val uid = app.getCookie("auto")
                    val mid = app.getCookie("jalnevio.id")
                    // The "auto" uid wins over jalnevio.id; e.g. uid "42" gives "uid:42". With
                    // neither cookie set, no request is made.
                    if ( uid.isNotEmpty() ) {
                        authToken = "uid:$uid"
                    } else if ( mid.isNotEmpty() ) {
                        authToken = "mid:$mid"
                    }

                    if ( authToken.isNotEmpty() ) {
                        val appData = RestApi.getInstance().getAppData(authToken)
                        val member = appData?.member
                        updateAppDataSettings(app, member)
                    }

                } catch ( e:Throwable ) {
                }
            }
        }.start()
    }

    /**
     * A null member, or a member with any null field, leaves every setting and cookie untouched.
     */
    internal fun updateAppDataSettings(app:JalnevioApplication, member:RestApiService.AppdataMember?) {
        if ( member == null ) {
            return
        }

        if ( member.uid == null ||
                member.jalnevioId == null ||
                member.startUrl == null ||
                member.memberType == null ||
                member.themeColor == null ||
                member.validTo == null ) {
            return
        }

        // Read before app-uid is overwritten below, so the first stored member counts as a change
        // even when its type is unchanged.
        val isMissingAutoId = app.appSettings.getString("app-uid", "").isEmpty()

        app.appSettings.setString("app-uid", member.uid)

        // Also read before it is overwritten. With no stored type the default "student" is
        // compared, so a first student member triggers the announcement only through
        // isMissingAutoId.
        val prevRole = app.appSettings.getString("app-member_type", "student")
        val currentRole = member.memberType

        app.appSettings.setString("app-member_type", member.memberType)
        app.appSettings.setString("app-start_url", member.startUrl)
        app.appSettings.setString("app-theme_color", member.themeColor)
        app.appSettings.setString("app-valid_to", member.validTo)

        // Inject domain "cookie" ...
        app.currentDomainUrl = member.startUrl!!

        // Inject "cookies"
        app.setCookie("auto", member.uid!!)
        // jalnevio.id goes both into the app's own cookie store and, through CookieHelper, to the
        // connect host.
        app.setCookie("jalnevio.id", member.jalnevioId!!)
        CookieHelper.setCookie("https://connect.studentcard.example", "jalnevio.id", member.jalnevioId)
        app.setAppCookies()

        // Have we changed role, announce it ...
        if ( prevRole != currentRole || isMissingAutoId ) {
            // ... refresh the cache
            app.refreshCache(true)
            // ... and notify activities
            val intent = Intent()
            // setPackage keeps the broadcast within this app's own package.
            intent.setPackage(app.packageName)
            intent.action = "se.jalnevio.app.ROLE_CHANGED"

            app.sendBroadcast(intent)
        }

        app.checkIfValid()
    }
}
