package com.zenvetia.skiff.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.network.RetrofitClient
import app.screen.KvStorage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenvetia.skiff.user.response.UserInfoResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycle
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.lang.reflect.Method

/** Shared by the Robolectric tests: the in-process stub server, main-looper waits, a logged-in user. */
object TestSupport {
    const val API = "https://api.zenvetia.example/course-app/api/v1/"
    private val http = OkHttpClient()

    init {
        // The stub's lessons sit relative to the clock (minutes from the server's start, or days from
        // today); in a zone where it is about noon, today's lessons all fall on one day at any hour of the run.
        val utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).hour
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - utcHour)))
    }

    val backend get() = StubServer.backend!!

    fun startServer() = StubServer.start()

    /** Waits until [cond] holds on other threads, leaving the main looper as it is. */
    fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) check(System.currentTimeMillis() < end) { "timed out" }.also { Thread.sleep(2) }
    }

    /** The dispatcher of the app's RetrofitClient calls, once the app has made its client. */
    fun appCalls(): okhttp3.Dispatcher? {
        val client = RetrofitClient::class.java.getDeclaredField("baseClient\$delegate")
            .apply { isAccessible = true }.get(RetrofitClient) as Lazy<*>
        return if (client.isInitialized()) (client.value as OkHttpClient).dispatcher else null
    }

    /** Runs the main looper until [cond] holds; network answers arrive from OkHttp's threads. */
    fun waitFor(timeoutMs: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Lets the app's calls still running from an earlier test finish, with the main-looper work their
     * answers post (an answer can open a screen, such as TokenExpiredActivity, in whatever application
     * is current, or a toast or dialog), then forgets the screens, toasts and dialogs they opened.
     * [AppTestRunner] runs it before every test.
     */
    fun settle() {
        appCalls()?.let { calls ->
            waitFor(what = "calls of an earlier test") {
                calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        ShadowToast.reset()
        ShadowDialog.reset()
    }

    /** Lets the main looper's clock run [ms] on (timers, countdowns). */
    fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    fun post(path: String, body: Any, token: String? = null): JsonObject {
        val req = Request.Builder().url(API + path)
            .post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
        token?.let { req.header("token", it) }
        http.newCall(req.build()).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Logs [mobile] in at the stub backend by SMS code and stores what LoginHelper stores. */
    fun loginAs(mobile: String): String {
        startServer()
        post("user/sendVerificationCode", mapOf("mobile" to mobile))
        val login = post("user/login", mapOf("loginType" to 1, "mobile" to mobile, "smsCode" to StubServer.lastSmsCode(mobile)))
        val data = login.getAsJsonObject("data")
        val token = data.get("token").asString
        val id = data.get("id").asLong
        val info = post("user/getBaseInfo", mapOf("appUserId" to id), token).get("data")
        KvStorage.saveToken(token)
        KvStorage.saveUserId(id)
        KvStorage.saveUserInfo(Gson().fromJson(info, UserInfoResponse::class.java))
        return token
    }
}

/** Runs a test class under Robolectric with [TestSupport.settle] before each of its tests. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getTestLifecycleClass(): Class<out TestLifecycle> = Settled::class.java

    class Settled : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            TestSupport.settle()
        }
    }
}

/** The non-empty texts of the visible TextViews under [v], in layout order. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString().trim()).filter { it.isNotEmpty() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
