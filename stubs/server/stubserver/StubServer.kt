// Stands in for every server the app names: the course backend (api.zenvetia.example), the live
// service (xlive.example; gateway on stream.example and uat.stream.example) and the protocol pages
// (static.example, cdn.example), as one HTTPS/WSS server on 127.0.0.1 (stubs/hosts points the names
// there; stubs/server.p12 is its certificate, trusted through stubs/truststore.p12).
// Start: stubs/run-server, or StubServer.start() inside a test JVM. Files are read from the
// directory of system property stubs.dir (default "stubs", relative to the working directory).
package stubserver

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private const val PASSWORD = "changeit"
    private var server: MockWebServer? = null

    /** The course backend's state (users, tokens, rids, subscriptions, chat); null until started here. */
    @Volatile
    var backend: CourseBackend? = null
        private set
    private var gateway: LiveGateway? = null

    val stubsDir: File get() = File(System.getProperty("stubs.dir", "stubs"))

    /** Starts the server once per JVM; if another stub server already holds the port, returns. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val data = File(System.getProperty("stubserver.data") ?: File(stubsDir, "data/courses.json").path)
        // A restarted server keeps its data (users, tokens, subscriptions), as a real one keeps its database.
        val b = backend ?: CourseBackend(data)
        val g = LiveGateway(b)
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                s.takeRequest(0, TimeUnit.MILLISECONDS) // keep MockWebServer's request log from growing
                return try {
                    route(request, b, g)
                } catch (e: Exception) {
                    log("error on ${request.method} ${request.path}: $e")
                    MockResponse().setResponseCode(500).setBody(e.toString())
                }
            }
        }
        s.useHttps(sslContext().socketFactory, false)
        s.protocols = listOf(Protocol.HTTP_1_1)
        try {
            s.start(bindAddress, port)
        } catch (e: BindException) {
            runCatching { s.shutdown() }
            if (answersAsStub(port)) {
                log("port $port is served by a running stub server already")
                return
            }
            throw e
        }
        g.startTimer()
        backend = b
        gateway = g
        server = s
        log("stub server on https://${bindAddress.hostAddress}:$port (${b.classes.size} classes, ${b.lessons.size} lessons from $data)")
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        gateway?.stop()
        server?.shutdown()
        server = null
        gateway = null
    }

    val isRunning: Boolean get() = server != null

    /** The loopback address the hosts file (-Djdk.net.hosts.file) gives the backend's host name. */
    private val bindAddress: InetAddress
        get() = runCatching { InetAddress.getByName("api.zenvetia.example") }.getOrNull()
            ?.takeIf { it.isLoopbackAddress } ?: InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

    /** The last SMS code sent to [mobile] by this JVM's server (null if none or not started here). */
    @JvmStatic
    fun lastSmsCode(mobile: String): String? = backend?.lastSmsCode(mobile)

    private fun route(request: RecordedRequest, backend: CourseBackend, gateway: LiveGateway): MockResponse {
        val host = request.getHeader("Host")?.substringBefore(':')?.lowercase() ?: ""
        val path = request.path?.substringBefore('?') ?: "/"
        log("${request.method} https://$host${request.path}")
        return when {
            path == "/__stub/ping" -> MockResponse().setBody("stubserver")
            host == "api.zenvetia.example" -> backend.handle(path, request)
            host == "xlive.example" -> gateway.handleVod(path, request)
            host == "stream.example" || host == "uat.stream.example" -> gateway.handle(path, request)
            (host == "static.example" || host == "cdn.example") && path.startsWith("/user_center/common_protocal/") -> {
                val page = File(stubsDir, "data/pages/" + path.substringAfterLast('/'))
                if (page.isFile) MockResponse().setHeader("Content-Type", "text/html;charset=UTF-8").setBody(page.readText())
                else notFound()
            }
            else -> notFound()
        }
    }

    fun notFound(): MockResponse = MockResponse().setResponseCode(404).setBody("not found")

    private fun keyStore(name: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
        FileInputStream(File(stubsDir, name)).use { load(it, PASSWORD.toCharArray()) }
    }

    private fun sslContext(): SSLContext {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore("server.p12"), PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** True if what listens on [port] answers the ping with this server's certificate. */
    private fun answersAsStub(port: Int): Boolean = try {
        val trust = keyStore("truststore.p12")
        val cert = trust.getCertificate(trust.aliases().nextElement()) as X509Certificate
        val certs = HandshakeCertificates.Builder().addTrustedCertificate(cert).build()
        val client = OkHttpClient.Builder().sslSocketFactory(certs.sslSocketFactory(), certs.trustManager)
            .callTimeout(5, TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url("https://127.0.0.1:$port/__stub/ping").build()).execute()
            .use { it.body?.string() == "stubserver" }
    } catch (e: Exception) {
        false
    }

    fun log(msg: String) {
        println("[stub ${SimpleDateFormat("HH:mm:ss.SSS").format(Date())}] $msg")
    }
}

/** Runs the stub server on port 443 (or the first argument) until the process is killed. */
fun main(args: Array<String>) {
    StubServer.start(args.firstOrNull()?.toInt() ?: 443)
    if (!StubServer.isRunning) return
    Thread.currentThread().join()
}
