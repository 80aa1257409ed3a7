/*
 * Reads and writes cookies in the WebView's shared CookieManager, keyed by URL host, and copies
 * cookies between it and HttpURLConnection requests. getCookie fetches the raw cookie header for
 * the host, splits it into HttpCookie objects and picks one by name, giving an empty string on any
 * failure. setCookie writes name=value with Path=/ for the host and swallows errors. The two sync
 * methods move the CookieManager's cookies into an outgoing request's Cookie header and copy
 * Set-Cookie response headers back into the CookieManager.
 */
package se.jalnevio.app.common

import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

object CookieHelper {
    /**
     * Gives "" when the cookie is missing or anything throws; if the name appears more than once,
     * the last value wins.
     */
    fun getCookie(baseUrl: String, name: String): String {
        var ret = ""
        try {
            val cookies = getCookies(baseUrl)
            if (cookies == null) return ret
            cookies.forEach {
                if(it.name == name) {
                    ret = it.value
                }
            }
        } catch (t: Throwable) {
            // Do nothing
        }
        return ret
    }

    private fun getCookies(baseUrl: String): List<HttpCookie> {
        var baseDomain: String? = null
        try {
            baseDomain = URL(baseUrl).host
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return parseCookies(getRawCookieHeader(baseUrl), baseDomain)
    }

    fun getRawCookieHeader(url: String): String {
        val httpCookieManager = CookieManager.getInstance()
        var host: String? = null
        try {
            host = URL(url).host
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // Looks cookies up by bare host rather than by full URL; when the URL fails to parse, the
        // host is null.
        return httpCookieManager.getCookie(host) ?: ""
    }

    private fun parseCookies(rawCookieString: String, domain: String?): List<HttpCookie> {
        val httpCookies = ArrayList<HttpCookie>(0)

        if (rawCookieString.isEmpty() || domain == null || domain.isEmpty()) {
            return httpCookies
        }

        // For a header "a=1; b=x=y", splitting at "; " and then at the first '=' gives a=1 and
        // b=x=y; a part without '=' gets an empty value, and names that HttpCookie rejects are
        // skipped.
        val cookies = rawCookieString.split("; ")

        cookies.forEach {
            val pair = it.split("=", limit = 2) // Limit = 2 so we only split at the first '='
            val key = pair[0]
            val value = if (pair.size > 1) pair[1] else ""
            try {
                val cookie = HttpCookie(key, value)
                cookie.domain = domain
                cookie.path = "/"
                httpCookies.add(cookie)
            } catch (t: Throwable) {
            }
        }

        return httpCookies
    }

    fun setCookie(baseUrl: String, name: String, value: String?) {
        try {
            setCookie(baseUrl, name, value, "")
        } catch (t: Throwable) {
        }

    }

    /**
     * Synchronized on the object, so concurrent writes through this method run one at a time.
     */
    @Synchronized
    @Throws(MalformedURLException::class)
    private fun setCookie(urlStr: String, key: String, value: String?, extraAttributes: String) {
        val baseDomain = URL(urlStr).host
        // The cookie is set for the host of the given url
        CookieManager.getInstance().setCookie(baseDomain, "$key=$value; Path=/;")
    }

    fun removeAllCookies() {
        CookieManager.getInstance().removeAllCookie()
    }

    /**
     * Uses the given header when it is not null; otherwise syncs and reads the cookies for the
     * connection's full URL. The header must be set before the connection is opened.
     */
    fun syncWebViewCookiesToNet(urlConnection: HttpURLConnection, rawCookieHeader: String?) {
        val rawCookieString = rawCookieHeader ?: run {
            CookieSyncManager.getInstance().sync()
            CookieManager.getInstance().getCookie(urlConnection.url.toString())
        }

        if (rawCookieString != null) {
            urlConnection.setRequestProperty("Cookie", rawCookieString)
        }
    }

    fun syncNetCookiesToWebView(urlConnection: HttpURLConnection, currentDomainUrl: String?) {
        val cookies = urlConnection.headerFields["Set-Cookie"]

        cookies?.forEach {
            if(currentDomainUrl != null) {
                // This return leaves the whole function, because forEach is inline, so the first
                // mismatch stops all storing; a null currentDomainUrl stores nothing, and each
                // header is stored against the full connection URL.
                if(!urlConnection.url.toString().contains(currentDomainUrl)) return
                CookieManager.getInstance().setCookie(urlConnection.url.toString(), it)
            }
        }
    }
}
