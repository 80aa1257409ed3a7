/*
 * Declares a fetch by url and ETag that returns a Response with status code, content type,
 * encoding, raw headers and the body stream. The companion names the ETag header keys.
 */
package se.jalnevio.app

import java.io.InputStream
import java.util.HashMap

interface HttpInterface {

    fun getResponse(url: String, eTag: String): Response

    class Response {
        private var mRequestUrl: String = ""
        var responseCode: Int = 0
        private var mHeaders: Map<String, List<String>> = HashMap()
        var contentType: String = ""
        var contentEncoding: String = ""
        var content: InputStream? = null

        fun setRequestUrl(url: String) {
            mRequestUrl = url
        }

        fun setHeaders(headerFields: Map<String, List<String>>) {
            mHeaders = headerFields
        }

        /**
         * Returns the header's first value, or an empty string when the key is absent. The key
         * must match exactly as stored in the map.
         */
        fun getSingleHeader(header: String): String {
            return if (mHeaders.containsKey(header)) mHeaders[header]?.get(0) ?: "" else ""
        }
    }

    companion object {

        const val HEADER_ETAG = "ETag"
        const val IF_NONE_MATCH = "If-None-Match"
    }
}
