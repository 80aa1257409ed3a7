/*
 * Stateless Android helpers: the installed version name, a date parser that tries two fixed forms
 * in turn, and a connectivity check.
 */
package se.jalnevio.app.common

import android.content.Context
import android.net.ConnectivityManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AndroidHelper {
    fun getAppVersion(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * Parses a date such as the member's valid_to ("2025-06-30" or "2025-06-30 23:59:59"); null
     * when it is empty or in neither form.
     */
    fun toDate(value: String): Date? {
        // The form with a time goes first, because parse ignores trailing text, so the date-only
        // pattern would accept the full form and silently drop its time.
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(pattern, Locale.ROOT).parse(value)
            } catch (e: Throwable) {
            }
        }
        return null
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, which gives false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
