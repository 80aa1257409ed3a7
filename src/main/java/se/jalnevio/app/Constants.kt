/*
 * Holds shared values used across the app: service URLs, settings keys, cookie names, app command
 * and message names, log severities and types, push and intent extra keys, timer values and
 * broadcast actions.
 */
package se.jalnevio.app

object Constants {
    /**
     * As a const, the value is inlined at each use, so changing it requires recompiling the code
     * that reads it.
     */
    const val DEBUG_MODE = false
    const val URL_CARDS = "https://service.example/cardsvc/card"
    const val URL_SIGN_IN = "https://service.example/cardsvc/login"
    const val URL_APP_MANIFEST = "https://service.example/cardsvc/app-manifest"
    const val URL_API_REST_ENDPOINT = "https://api.service.example/v1"
    const val PATH_TRIGGER_URL_BOUNCER = "/urlbouncer"
    const val PATH_TRIGGER_URL_WIN = "/win"
    const val CACHE_TEMPORARY_CONTAINER = "cacheTemp"
    private const val URL_CARD_SERVICE = "https://service.example/cardsvc"

    val NATIVE_APP_SCHEMAS = listOf(
            "bankid"
    )
    const val SETTING_APP_CACHE_CURRENT_FOLDER = "app-cache-current-folder"
    const val SETTING_APP_CACHE_LAST_REFRESHED = "app-cache-last-refreshed"
    const val SETTING_APP_DEVICE_TOKEN = "app-device-token"
    const val SETTING_APP_DOMAIN = "app-domain"
    const val SETTING_APPDATA_MEMBER_TYPE = "app-member_type"
    const val SETTING_APPDATA_VALID_TO = "app-valid_to"
    const val SETTING_APPDATA_START_URL = "app-start_url"
    const val SETTING_APPDATA_THEME_COLOR = "app-theme_color"
    const val SETTING_APPDATA_UID = "app-uid"
    const val COOKIE_JALNEVIO_ID = "jalnevio.id"
    const val COOKIE_START_URL = "app-start-url"
    const val COOKIE_SIGN_IN_ERROR_URL = "app-sign-in-error-url"
    /**
     * Unlike the other cookie names, this one ends in a hyphen.
     */
    const val COOKIE_CARD_URL_LIST = "app-card-url-"
    const val COOKIE_AUTO = "auto"
    const val COOKIE_APP = "x-app"
    const val COOKIE_APP_VERSION = "x-app-version"
    const val APP_CMD_WIN = "win"
    const val APP_CMD_CONTENTVIEW = "contentview"
    const val APP_CMD_CARDPORTRAIT = "cardportrait"
    const val APP_CMD_CARDLANDSCAPE = "cardlandscape"
    const val APP_CMD_SIGN_OUT = "signout"
    const val APP_CMD_CLOSE = "close"
    const val APP_CMD_BROWSER = "browser"
    const val APP_CMD_REVIEW = "review"
    const val APP_MESSAGE_LISTENER = "appMessageListener"
    const val APP_MESSAGE_HIDE_FLOATING_CARD_BUTTON = "hide_floating_card_button"
    const val QUERY_JALNEVIO_ID = "jalnevio_id"
    const val LOG_SEVERITY_TRACE = "TRACE"
    const val LOG_SEVERITY_DEBUG = "DEBUG"
    const val LOG_SEVERITY_INFO = "INFO"
    const val LOG_SEVERITY_WARN = "WARN"
    const val LOG_SEVERITY_ERROR = "ERROR"
    const val LOG_SEVERITY_FATAL = "FATAL"
    const val LOG_ACTION_PUSH_ACTION = "PushAction"
    const val LOG_TYPE_CIO = "CIO"
    /**
     * CIOIntentService reads these two extras from the push intent and copies them onto the
     * MainActivity intent.
     */
    const val CIO_DELIVERY_TOKEN = "CIO-Delivery-Token"
    const val CIO_DELIVERY_ID = "CIO-Delivery-ID"
    /**
     * These are the extra names CIOIntentService puts on the MainActivity intent it opens from a
     * notification.
     */
    const val I_ACTION = "ACTION"
    const val I_TITLE = "TITLE"
    const val I_TEXT = "TEXT"
    const val I_URL = "URL"
    const val I_NOTEID = "NOTEID"
    /**
     * This is the only action CIOIntentService posts a notification for. It is also the default
     * when a push has no action.
     */
    const val PUSH_ACTION_OPENURL = "openurl"
    const val PUSH_ACTION_REFRESH_CACHE = "refreshCache"
    const val TIMER_CACHE_REFRESH = 300000
    const val TIMER_WEB_LOAD_TIMEOUT = 30000
    /**
     * Broadcast action strings are namespaced under the app package.
     */
    const val BROADCAST_ROLE_CHANGED = "se.jalnevio.app.ROLE_CHANGED"
    const val BROADCAST_CACHE_UPDATED = "se.jalnevio.app.CACHE_UPDATED"
}
