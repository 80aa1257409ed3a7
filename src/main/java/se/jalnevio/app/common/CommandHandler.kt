/*
 * Turns a URL raised in one of the app's web views into a CommandAction that tells the caller what
 * to do: sign out, launch an external intent, open a window or card activity, close, or load the
 * URL in the same view. A handler is made with handle, can be given the requesting web view with
 * from and a forced command with using, and then commandAction is read. Without using, the command
 * is parsed from the URL on the first read and kept in appCommand. The calling web view's content
 * type decides whether content and card URLs reload in place or go to another activity, and only
 * links to the current domain get the uid cookie or may update the stored id.
 */
package se.jalnevio.app.common

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import se.jalnevio.app.Constants
import se.jalnevio.app.MainActivity
import se.jalnevio.app.JalnevioApplication
import se.jalnevio.app.JalnevioWebView
import java.util.Locale

class CommandHandler
private constructor(private val app: JalnevioApplication, private val context: Activity, private val commandUrl: String) {
    // Set by using, or by the first read of commandAction when still null; later reads reuse it,
    // so each handler stays bound to one command.
    private var appCommand: AppCommand? = null
    // Stays null when from was not called; the CONTENT_VIEW and card branches then never return
    // OPEN_SELF.
    private var callingWebView: JalnevioWebView? = null

    fun from(fromWebView: JalnevioWebView?): CommandHandler {
        callingWebView = fromWebView
        return this
    }

    fun using(command: AppCommand?): CommandHandler {
        appCommand = command
        return this
    }

    // Every branch returns a CommandAction carrying its type, the original URL and, where the
    // caller must start something, an intent; read it only after any from and using calls, since
    // the command is fixed on the first read.
    val commandAction: CommandAction
        get() {
            // If there is no overriding appCommand given, parse it from the command url
            if (appCommand == null) {
                appCommand = AppCommand.parseUrl(commandUrl)
            }

            // Signout
            if (appCommand == AppCommand.SIGN_OUT) {
                return CommandAction(CommandAction.ActionType.SIGN_OUT, commandUrl, null)
            }

            // Open browser
            else if (appCommand == AppCommand.BROWSER) {
                var intentUri: Uri
                val cookie: String?

                // If this url is linking to the current domain, append uid cookie to url
                if (isCurrentDomainUrl(Uri.parse(commandUrl))) {
                    cookie = app.getCookie("auto")
                    intentUri = Uri.parse(commandUrl)
                        .buildUpon()
                        .appendQueryParameter("uid", cookie)
                        .appendQueryParameter("fromapp", "1") // tell frontend that this is from app
                        .build()
                } else {
                    intentUri = Uri.parse(commandUrl)
                }

                val intent = Intent(Intent.ACTION_VIEW, intentUri)
                return CommandAction(CommandAction.ActionType.OPEN_INTENT, commandUrl, intent)
            }

            // Write review
            else if (appCommand == AppCommand.REVIEW) {
                // Opens the store listing for this app's own package; NO_HISTORY with NEW_DOCUMENT
                // and MULTIPLE_TASK opens it in a separate task that is not kept in the back
                // stack.
                val intentUri = Uri.parse("market://details?id=" + context.packageName)
                val intent = Intent(Intent.ACTION_VIEW, intentUri)
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                return CommandAction(CommandAction.ActionType.OPEN_INTENT, commandUrl, intent)
            }

            // Open url in a window
            else if (appCommand == AppCommand.WIN) {
                val intent = WindowIntentBuilder.create(context, WindowIntentBuilder.WindowIntentType.URL)
                    .withUrl(commandUrl)
                    .withExitButton(true)
                    .intent
                return CommandAction(CommandAction.ActionType.OPEN_RESULT_INTENT, commandUrl, intent)
            }

            // Switch to content view
            else if (appCommand == AppCommand.CONTENT_VIEW) {
                val intent = Intent(context, MainActivity::class.java)
                intent.putExtra("URL", commandUrl)
                // A content web view loads the URL itself; any other caller, or none, gets
                // CLOSE_WITH_RESULT with a MainActivity intent carrying the URL in its URL extra.
                if (callingWebView?.webContentType == JalnevioWebView.WebContentType.CONTENT) {
                    return CommandAction(CommandAction.ActionType.OPEN_SELF, commandUrl, intent)
                }
                return CommandAction(CommandAction.ActionType.CLOSE_WITH_RESULT, commandUrl, intent)
            }

            // Card in portrait or landscape
            else if (appCommand == AppCommand.CARD_LANDSCAPE || appCommand == AppCommand.CARD_PORTRAIT) {
                // Prepare intent
                val intent = WindowIntentBuilder.create(context, WindowIntentBuilder.WindowIntentType.CARD)
                    .withUrl(commandUrl)
                    .withExitButton(true)
                    .withOrientation(if (appCommand == AppCommand.CARD_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .intent

                // Open in current view otherwise use a new view
                if (callingWebView?.webContentType == JalnevioWebView.WebContentType.CARD) {
                    // A card view reloads the new card in place; any other caller opens a new card
                    // activity, in landscape for CARD_LANDSCAPE and in portrait otherwise.
                    return CommandAction(CommandAction.ActionType.OPEN_SELF, commandUrl, intent)
                } else {
                    return CommandAction(CommandAction.ActionType.OPEN_RESULT_INTENT, commandUrl, intent)
                }
            }

            // Close (window)
            else if (appCommand == AppCommand.CLOSE) {
                return CommandAction(CommandAction.ActionType.CLOSE)
            }

            // Plain link without a command
            else if (appCommand == AppCommand.NONE) {
                val uri = Uri.parse(commandUrl)
                if (uri == null) {
                    return CommandAction(CommandAction.ActionType.OPEN_SELF, commandUrl, null)
                }

                // Lowercasing with Locale.ROOT lets "MAILTO:x" match "mailto"; a URL without a
                // scheme gets "noschema", which matches no case below.
                val scheme = if (uri.scheme == null) "noschema" else uri.scheme!!.lowercase(Locale.ROOT)

                // Formulate an intent
                if (uri.isOpaque || Constants.NATIVE_APP_SCHEMAS.contains(scheme)) {
                    val intent: Intent
                    // mailto opens a compose screen with SENDTO, tel and voicemail open the dialer
                    // with DIAL without placing a call, and everything else uses VIEW.
                    when (scheme) {
                        "mailto" -> intent = Intent(Intent.ACTION_SENDTO, uri)
                        "tel", "voicemail" -> intent = Intent(Intent.ACTION_DIAL, uri)
                        else -> intent = Intent(Intent.ACTION_VIEW, uri)
                    }

                    // Is the uri a native app uri? (commons, ie. no http)
                    if (Constants.NATIVE_APP_SCHEMAS.contains(scheme)) {
                        // Listed native schemes are returned without checking for a handler; only
                        // other opaque URIs go through the resolveActivity check below.
                        return CommandAction(CommandAction.ActionType.OPEN_INTENT, commandUrl, intent)
                    }

                    // Do we have any intent Activities available to run it? (uris that only apps can handle, ie. mailto:)
                    if (intent.resolveActivity(context.packageManager) == null) {
                        Logger.w("CommandHandler", "No Application available to handle action")
                        // When no installed activity can take the intent, NONE is returned instead
                        // of OPEN_INTENT.
                        return CommandAction(CommandAction.ActionType.NONE, commandUrl, intent)
                    }

                    return CommandAction(CommandAction.ActionType.OPEN_INTENT, commandUrl, intent)
                }

                // It seems to be a web address
                else {
                    // A jalnevio_id parameter on a link to the current domain updates the stored id
                    // and refreshes the app data
                    val jalnevioId = uri.getQueryParameter("jalnevio_id") ?: ""
                    if (jalnevioId.isNotEmpty() && isCurrentDomainUrl(uri)) {
                        app.setCookie("jalnevio.id", jalnevioId)
                        AppDataHelper.refreshAppData(app)
                        return CommandAction(CommandAction.ActionType.NONE, commandUrl, null)
                    }

                    return CommandAction(CommandAction.ActionType.OPEN_SELF, commandUrl, null)
                }
            }

            // If no given commands were recognized then pass it on to the web view
            else {
                return CommandAction(CommandAction.ActionType.OPEN_SELF, commandUrl, null)
            }
        }

    private fun isCurrentDomainUrl(uri: Uri): Boolean {
        val domainUrl = app.currentDomainUrl
        if (domainUrl.isEmpty() || !commandUrl.contains(domainUrl)) return false
        val domainHost = Uri.parse(domainUrl).host ?: domainUrl.substringBefore('/').substringBefore(':')
        val host = uri.host ?: return false
        if (domainHost.isEmpty()) return false
        return host.equals(domainHost, ignoreCase = true) || host.lowercase(Locale.ROOT).endsWith("." + domainHost.lowercase(Locale.ROOT))
    }

    companion object {
        /**
         * The only way to get a handler, since the constructor is private.
         */
        fun handle(app: JalnevioApplication, context: Activity, url: String): CommandHandler {
            return CommandHandler(app, context, url)
        }
    }
}
