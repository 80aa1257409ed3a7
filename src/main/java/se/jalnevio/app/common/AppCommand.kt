/*
 * Maps a URL to one of a fixed set of app commands. Each instance registers itself under its value
 * in the companion map when it is constructed, so the command vals double as the lookup table for
 * the appcmd query parameter. parseUrl checks host and path patterns first, then falls back to
 * that parameter, and returns NONE when nothing matches.
 */
package se.jalnevio.app.common

import android.net.Uri
import java.util.Locale

class AppCommand {
    val name:String

    private val value:String

    private constructor(name:String, value:String) {
        this.name = name
        this.value = value
        // This works because sAll is declared before the instances in the companion and so is
        // initialized first.
        sAll[value] = this
    }

    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Keyed by the lowercase value; NONE registers under the empty string.
         */
        private val sAll:MutableMap<String, AppCommand> = HashMap()

        val WIN = AppCommand("Win", "win")
        val BROWSER = AppCommand("Browser", "browser")
        val CONTENT_VIEW = AppCommand("ContentView", "contentview")
        val CARD_PORTRAIT = AppCommand("CardPortrait", "cardportrait")
        val CARD_LANDSCAPE = AppCommand("CardLandscape", "cardlandscape")
        val CLOSE = AppCommand("Close", "close")
        val SIGN_OUT = AppCommand("Sign-Out", "signout")
        val REVIEW = AppCommand("Review", "review")
        val NONE = AppCommand("No command", "")

        private val APPCMD = "appcmd"

        fun parseUrl(url: String?): AppCommand {

            if (url == null || url.isEmpty()) {
                return NONE
            } else {
                val uri = Uri.parse(url)

                // Opaque URIs such as mailto: have no readable query, and getQueryParameter throws
                // on them.
                if (uri.isOpaque) {
                    return NONE
                }

                if (url.toLowerCase(Locale.ROOT).contains("studentcard.example") && url.toLowerCase(Locale.ROOT).endsWith("/win")) {
                    return WIN
                }

                // Both substrings may appear anywhere; "/win" need not be at the end here.
                if (url.toLowerCase(Locale.ROOT).contains("/cardsvc") && url.toLowerCase(Locale.ROOT).contains("/win")) {
                    return WIN
                }

                if (url.toLowerCase(Locale.ROOT).contains("studentcard.example") && url.toLowerCase(Locale.ROOT).contains("/urlbouncer")) {
                    return BROWSER
                }

                if (url.toLowerCase(Locale.ROOT).contains("alumnicard.example") && url.toLowerCase(Locale.ROOT).contains("/urlbouncer")) {
                    return BROWSER
                }

                // Otherwise the command comes from the "appcmd" query parameter
                val key = uri.getQueryParameter(APPCMD)

                // The lookup is case-sensitive. "appcmd=close" gives CLOSE, "appcmd=Close" gives
                // NONE, and an empty value finds NONE's entry.
                if (key != null) {
                    return sAll[key] ?: NONE

                }
            }

            return NONE
        }
    }
}
