package cardservice

import com.google.gson.Gson
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Stand-in for the card service and its REST API, for runs here (test scope); the real ones can't
 * be reached. It listens on 127.0.0.1 as an HTTPS proxy for the hosts the app names, ends TLS with
 * a certificate made at start, and points this JVM at itself (https.proxyHost/https.proxyPort and
 * HttpsURLConnection's default SSLSocketFactory), so the app's code keeps its URLs.
 *
 * It serves what the run gives it: the files of [cardFolder] as card files, listed in the manifest
 * as "versionId|url" rows under an ETag of the listing, and [members] (maps of the appdata JSON
 * fields) to GET /v1/app/appdata; each POST to /v1/app/applog is kept in [appLog].
 */
class CardServiceStub(private val cardFolder: File) : Closeable {
    val members: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    val appLog: MutableList<String> = CopyOnWriteArrayList()
    /** "METHOD host/path" of each request served, tunnels left out. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val server = MockWebServer()
    private val tunnels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var previousSocketFactory: SSLSocketFactory? = null

    fun start(): CardServiceStub {
        val certificate = HeldCertificate.Builder().commonName("card service stand-in")
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            // A connection opens with a CONNECT, answered by a tunnel; TLS follows. The server runs
            // each connection under a thread named after the client's address.
            override fun peek(): MockResponse =
                if (Thread.currentThread().name in tunnels) MockResponse() else MockResponse.Builder().inTunnel().build()
            override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        return this
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        previousSocketFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
        server.close()
    }

    /** The manifest's rows, one for each card file, in name order. */
    fun manifest(): String = (cardFolder.listFiles() ?: emptyArray()).filter { it.isFile }.sortedBy { it.name }
        .joinToString("\n") { "${sha1(it.readBytes()).take(12)}|$CARD_URL_BASE${it.name}" }

    fun eTag(): String = sha1(manifest().toByteArray())

    private fun serve(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") {
            if (request.target.substringBefore(':') !in HOSTS) return MockResponse.Builder().code(403).build()
            tunnels.add(Thread.currentThread().name)
            return MockResponse.Builder().inTunnel().build()
        }
        val host = request.headers["Host"]?.substringBefore(':')
        val path = request.target.substringBefore('?')
        requests.add("${request.method} $host$path")
        return when {
            host == "cards.example" && path == "/cardsvc/app-manifest" -> {
                val eTag = eTag()
                if (request.headers["If-None-Match"] == eTag) MockResponse.Builder().code(304).addHeader("ETag", eTag).build()
                else MockResponse.Builder().addHeader("ETag", eTag).addHeader("Content-Type", "text/plain; charset=utf-8")
                    .body(manifest()).build()
            }
            host == "jalnevio.com" && path.startsWith("/cardsvc/card/") -> {
                val file = File(cardFolder, path.removePrefix("/cardsvc/card/"))
                if (!file.isFile) MockResponse.Builder().code(404).build()
                else MockResponse.Builder()
                    .addHeader("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                    .body(okio.Buffer().write(file.readBytes())).build()
            }
            host == "api.studentcard.example" && path == "/v1/app/appdata" -> {
                val token = request.headers["Authorization"]?.removePrefix("Bearer ") ?: ""
                val member = members.firstOrNull {
                    token == "uid:${it["uid"]}" || token == "mid:${it["jalnevio_id"]}"
                }
                if (member == null) MockResponse.Builder().code(401).body("{\"error\":\"unknown member\"}").build()
                else json(Gson().toJson(mapOf("member" to member)))
            }
            host == "api.studentcard.example" && path == "/v1/app/applog" && request.method == "POST" -> {
                appLog.add(request.body?.utf8() ?: "")
                json("{}")
            }
            else -> MockResponse.Builder().code(404).build()
        }
    }

    private fun json(body: String) = MockResponse.Builder().addHeader("Content-Type", "application/json").body(body).build()

    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val CARD_URL_BASE = "https://jalnevio.com/cardsvc/card/"
        val HOSTS = listOf("cards.example", "jalnevio.com", "api.studentcard.example")
    }
}
