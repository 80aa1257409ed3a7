/*
 * Adapts java.net.CookieManager so that cookie reads and writes go to the process-wide
 * android.webkit CookieManager instead of a java.net store. Cookies set through HTTP responses and
 * cookies held by WebViews therefore share one jar.
 */
package se.jalnevio.app.impl

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.URI

class JalnevioCookieManagerProxy @JvmOverloads constructor(
    store: CookieStore? = null,
    cookiePolicy: CookiePolicy? = null
) : CookieManager(null, cookiePolicy) {

    private val webkitCookieManager: android.webkit.CookieManager

    init {
        webkitCookieManager = android.webkit.CookieManager.getInstance()
    }

    /**
     * Null arguments throw. Otherwise the webkit cookie string for the URL becomes a single
     * "Cookie" header value, and the map is empty when webkit has no cookies for that URL.
     */
    override fun get(uri: URI?, requestHeaders: MutableMap<String, MutableList<String>>?): MutableMap<String, MutableList<String>> {
        if (uri == null || requestHeaders == null) {
            throw IllegalArgumentException("Argument is null")
        }
        val url = uri.toString()
        val map = HashMap<String, MutableList<String>>()
        val cookies = webkitCookieManager.getCookie(url)
        if (cookies != null) {
            map["Cookie"] = listOf(cookies).toMutableList()
        }
        return map
    }

    /**
     * A null URI or header map is ignored silently. Each value of a "Set-Cookie" or "Set-Cookie2"
     * header, matched ignoring case, is stored in webkit for this URL.
     */
    override fun put(uri: URI?, responseHeaders: MutableMap<String, MutableList<String>>?) {
        val url = uri?.toString() ?: return
        val cookies = responseHeaders ?: return
        cookies.keys.forEach { type ->
            if (type.equals("Set-Cookie2", true) || type.equals("Set-Cookie", true)) {
                cookies[type]?.forEach { cookie ->
                    webkitCookieManager.setCookie(url, cookie)
                }
            }
        }
    }

    /**
     * No java.net CookieStore is exposed, because cookies live only in webkit, so callers asking
     * for one get UnsupportedOperationException.
     */
    override fun getCookieStore(): CookieStore {
        throw UnsupportedOperationException()
    }
}
