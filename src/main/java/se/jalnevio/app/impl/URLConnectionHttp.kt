package se.jalnevio.app.impl

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap

import se.jalnevio.app.HttpInterface
import se.jalnevio.app.common.CookieHelper
import se.jalnevio.app.common.Logger

/**
 * HttpInterface over HttpURLConnection. The web view's cookies go with the request and the
 * response's cookies for the current domain go back to the web view.
 */
class URLConnectionHttp(private val rawCookieHeader: String, private val currentDomainUrl: String) : HttpInterface {

    override fun getResponse(url: String, eTag: String): HttpInterface.Response {
        val response = HttpInterface.Response()
        response.setRequestUrl(url)
        // A failed request leaves an empty body, so readers always get a stream.
        response.content = ByteArrayInputStream(ByteArray(0))
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (eTag.isNotEmpty()) {
                connection.setRequestProperty(HttpInterface.IF_NONE_MATCH, eTag)
            }
            CookieHelper.syncWebViewCookiesToNet(connection, rawCookieHeader)

            response.responseCode = connection.responseCode
            // Header names are matched regardless of case, as on Android.
            val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
            connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values }
            response.setHeaders(headers)
            CookieHelper.syncNetCookiesToWebView(connection, currentDomainUrl)

            // "text/html; charset=utf-8" gives the type "text/html" and the encoding "utf-8".
            val typeParts = (connection.contentType ?: "").split(";").map { it.trim() }
            response.contentType = typeParts[0]
            response.contentEncoding = typeParts.firstOrNull { it.startsWith("charset=", true) }?.substringAfter("=") ?: ""
            response.content = if (response.responseCode < 400) connection.inputStream else connection.errorStream ?: response.content
        } catch (t: Throwable) {
            Logger.w("URLConnectionHttp", "getResponse($url) failed: ${t.message}")
        }
        return response
    }
}
