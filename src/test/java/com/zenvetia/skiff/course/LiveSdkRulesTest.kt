/*
 * Checks the live SDK's parts one at a time, with no activity involved. It covers the three
 * channel kinds turning gateway frames into listener calls, the heartbeat and reconnect counters,
 * the token refresh, the HTTP log and the danmu time windows. Frames go in through onTextMessage,
 * built with the shared frame helper. Results are collected in thread-safe lists or awaited with
 * waitFor and until, because handlers and timers may report from other threads. Two of the tests
 * set and read EnvConfig.token, which is shared state.
 */
package com.zenvetia.skiff.course

import app.channel.DanmuChannel
import app.channel.LoginChannel
import app.config.EnvConfig
import app.listener.*
import com.melsanor.live.channel.LiveWsChannel
import com.melsanor.live.channel.WebSocketChannel
import com.melsanor.live.entity.*
import com.melsanor.live.http.OkHttpManager
import com.melsanor.live.http.authService
import com.melsanor.live.websocket.WebSocketClient
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport.until
import com.zenvetia.skiff.testing.TestSupport.waitFor
import live.timer.*
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/** The rules the live SDK rests on. */
@RunWith(AppTestRunner::class)
class LiveSdkRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a login reply. Code 1 comes with desc "ok" and counts as success; any other code gets
     * desc "无效", which the listeners report as an error.
     */
    private val login = { code: Int -> mapOf("code" to code, "desc" to if (code == 1) "ok" else "无效") }

    /** What a channel reports to its LiveEventListener. */
    private class Events : LiveEventListener {
        /**
         * Each entry is tagged with its kind, so one list shows both which callbacks fired and in
         * what order. onStateChanged records nothing, so it never changes the counts that the
         * tests wait on.
         */
        val seen = CopyOnWriteArrayList<String>()
        override fun onStateChanged(newState: WebSocketClient.State?) {}
        override fun onUserCount(userCount: Int) { seen += "users:$userCount" }
        override fun onLogin(entity: LoginReplyEntity?) { seen += "login:${entity?.desc}" }
        override fun onLoginTimeout() { seen += "timeout" }
        override fun onDisconnected() { seen += "lost" }
        override fun onLoginError(msg: String?) { seen += "error:$msg" }
        override fun onLoginAccepted() { seen += "accepted" }
        override fun onBeginLive(beginLiveEntity: BeginLiveEntity?) { seen += "begin:${beginLiveEntity?.flvPullUrl}" }
        override fun onEndLive(liveEntity: EndLiveEntity?) { seen += "end" }
        override fun onPauseLive(pauseLiveEntity: PauseLiveEntity?) { seen += "pause" }
    }

    /**
     * Each pair is (cmd, payload). It is wrapped by frame and handed to the channel in the given
     * order, as if the gateway had sent it.
     */
    private fun WebSocketChannel.feed(vararg f: Pair<Int, Any>) = f.forEach { onTextMessage(frame(it.first, it.second)) }

    /** Login success and failure, heartbeat replies resetting missed beats, chat and danmu, per channel. */
    @Test
    fun channelCommands() {
        val none = emptyMap<String, Any>()
        val room = Events()
        val live = LiveWsChannel(ctx, "wss://stream.example/ws/gate", room)
        // A failed login (code 0) comes first, then a successful one. The channel reports both, so
        // the test waits for two entries before going on.
        live.feed(100001 to login(0), 100001 to login(1))
        waitFor { room.seen.size == 2 }
        // Three beats are sent with no reply. isAlive still holding further down is what the
        // frames fed next are expected to have reset.
        repeat(3) { live.heartbeat!!.sendHeartbeat() }
        // cmd 123 is unknown and reports nothing, so the test waits for six entries, not seven.
        live.feed(200001 to mapOf("userCount" to 7), 110000 to mapOf("flvPullUrl" to "f"), 110001 to none, 110002 to none, 123 to none)
        waitFor { room.seen.size == 6 }
        assertEquals(listOf("error:无效", "login:ok", "users:7", "begin:f", "pause", "end"), room.seen)
        assertTrue(live.heartbeat!!.isAlive())

        val chat = CopyOnWriteArrayList<String>()
        val lc = LoginChannel(ctx, "wss://stream.example/ws/danmu-gate", object : ChannelCallback {
            override fun onLoginSuccess(entity: LoginReplyEntity?) { chat += "login" }
            override fun onLoginFailed() { chat += "failed" }
            override fun onPublicChat(entity: PublicChatEntity) { chat += "${entity.nickName}:${entity.content}" }
        })
        // The chat channel logs in on cmd 400001, and its failure callback carries no text.
        lc.feed(400001 to login(0), 400001 to login(1))
        waitFor { chat.size == 2 }
        repeat(3) { lc.heartbeat!!.sendHeartbeat() }
        // ChannelCallback has no user-count method, so 200001 adds nothing. Only the public-chat
        // frame 310002 brings the list to three.
        lc.feed(200001 to mapOf("userCount" to 2), 310002 to mapOf("nickName" to "学员0912", "content" to "老师好"))
        waitFor { chat.size == 3 }
        assertEquals(listOf("failed", "login", "学员0912:老师好"), chat)
        assertTrue(lc.heartbeat!!.isAlive())

        val vod = Events()
        val danmus = CopyOnWriteArrayList<String>()
        val dc = DanmuChannel(ctx, "wss://stream.example/ws/vod-gate", vod, object : DanmuListener {
            override fun onDanmus(entity: List<DanmuItemEntity>?) { danmus += entity!!.map { "${it.content}@${it.start}" } }
        })
        // The vod channel uses its own commands: 600001 for login, 700001 for the user count and
        // 600003 for danmus.
        dc.feed(600001 to login(0), 600001 to login(1))
        waitFor { vod.seen.size == 2 }
        repeat(3) { dc.heartbeat!!.sendHeartbeat() }
        // The empty danmu list adds nothing, so the one item is what ends the wait, as "老师好@5000".
        dc.feed(700001 to mapOf("userCount" to 3), 600003 to mapOf("danmus" to emptyList<Any>()),
            600003 to mapOf("danmus" to listOf(mapOf("nickName" to "小周", "content" to "老师好", "start" to 5000))))
        waitFor { danmus.isNotEmpty() }
        // Unlike the live channel, this channel's error text puts the code in front: "0:无效".
        assertEquals(listOf("error:0:无效", "login:ok", "users:3"), vod.seen)
        assertEquals(listOf("老师好@5000"), danmus)
        assertTrue(dc.heartbeat!!.isAlive())
        listOf(live, lc, dc).forEach { it.destroy() }
        assertNull(field<Any?>(dc.danmuConnector!!, "executor")) // destroy stops the danmu timer too
    }

    /** Three unanswered beats: the next tick declares the link dead instead of beating, and counting starts over. */
    @Test
    fun heartbeatDeath() {
        var beats = 0
        var dead = 0
        val hb = HeartbeatConnector(object : HeartbeatConnector.HeartbeatListener {
            override fun onDead() { dead++ }
            override fun onBeat() { beats++ }
        }, 30)
        // Two beats, a reset, then three more beats give five onBeat calls and no deaths, because
        // misses count from zero again after resetMissed.
        repeat(2) { hb.beat(hb) }
        hb.resetMissed()
        repeat(3) { hb.beat(hb) }
        assertEquals(5 to 0, beats to dead)
        // This is the fourth unanswered tick, so onDead fires instead of onBeat and beats stays at
        // 5.
        hb.beat(hb)
        assertEquals(5 to 1, beats to dead)
        // The miss count has started over, so this tick beats again, giving 6 to 1.
        hb.beat(hb)
        assertEquals(6 to 1, beats to dead)
    }

    /** First attempt at once (300 times over: it must never be lost), later ones after 1 to 6 s; after ten, exhaustion is reported and the count starts over. */
    @Test
    fun reconnectDelays() {
        val attempts = CopyOnWriteArrayList<Long>()
        var exhausted = 0
        val rs = object : ReconnectScheduler() {
            override fun reconnect() { attempts += System.currentTimeMillis() }
            override fun onRetriesExhausted() { exhausted++ }
        }
        // Each round resets first, so every schedule is a first attempt and must land within 500
        // ms.
        repeat(300) {
            rs.reset()
            val t0 = System.currentTimeMillis()
            rs.schedule()
            until { attempts.size == it + 1 }
            assertTrue(attempts[it] - t0 < 500)
        }
        // Every delay after the first attempt falls in 1000 to 5999 ms.
        repeat(20) { assertTrue(rs.nextDelay() in 1000 until 6000) }
        // There is no reset here, so this is a later attempt. Nothing fires within the 500 ms
        // sleep, and the count stays at 300.
        rs.schedule()
        Thread.sleep(500)
        assertEquals(300, attempts.size)
        // 309 is asserted with no wait, so retry calls reconnect at once. Together with the
        // schedule above, that makes ten attempts, so the next schedule reports exhaustion instead
        // of adding one.
        repeat(9) { rs.retry(rs) }
        rs.schedule()
        assertEquals(309 to 1, attempts.size to exhausted)
        // A delay of 0 shows that the count has started over and the next attempt would run
        // immediately.
        assertEquals(0, rs.nextDelay())
        // Drops the delayed attempt still pending from the schedule after the loop.
        rs.cancel()
    }

    /** A refresh answer that comes after the next room has set its token leaves that token as it is. */
    @Test
    fun lateRefreshKeepsTheNextRoomsToken() {
        val answer = LinkedBlockingQueue<String>()
        // The interceptor blocks on take(), so the refresh call stays in flight until the test
        // queues an answer.
        val client = OkHttpClient.Builder().addInterceptor {
            Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(answer.take().toResponseBody()).build()
        }.build()
        EnvConfig.token = "rt-left"
        // This must return before the answer is queued, or take() would block this thread forever.
        // The call therefore runs on the client's dispatcher.
        client.authService.refreshToken()
        // The next room sets its token while the old refresh is still waiting.
        EnvConfig.token = "rt-next"
        answer += """{"code":1,"token":"rt-left-2"}"""
        // Waits for the call to finish, so that its answer "rt-left-2" has been handled before the
        // check.
        until { client.dispatcher.runningCallsCount() == 0 }
        assertEquals("rt-next", EnvConfig.token)
    }

    /** The live SDK's HTTP log has the request and answer lines, not the token in the body. */
    @Test
    fun httpLogLeavesTheTokenOut() {
        val lines = CopyOnWriteArrayList<String>()
        // On the JVM, OkHttp's platform logging writes through java.util.logging under this logger
        // name, so a handler attached here receives the log lines.
        val log = java.util.logging.Logger.getLogger(OkHttpClient::class.java.name)
        val keep = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { lines += record.message }
            override fun flush() {}
            override fun close() {}
        }
        log.addHandler(keep)
        EnvConfig.token = "rt-logged"
        OkHttpManager.getInstance().getClient().authService.refreshToken()
        // The "<-- " prefix starts the line for either a response or a failure, so once one
        // appears, the request's lines have all been logged.
        until { lines.any { it.startsWith("<-- ") } } // answered or failed
        log.removeHandler(keep)
        assertFalse(lines.any { "rt-logged" in it })
    }

    /** The window asked for: 40 s from 0, from the position after a seek, then the next 40 s slot. */
    @Test
    fun danmuWindows() {
        val sent = CopyOnWriteArrayList<DanmuParam>()
        val dc = DanmuConnector(object : DanmuConnector.DanmuSender {
            override fun onDanmuParam(param: DanmuParam) { sent += param }
        })
        // No position is set, so the window is 0..40.
        dc.send()
        dc.setPosition(95)
        dc.send()
        dc.start()
        until { sent.size >= 3 }
        // Gives the timer time to send more. The exact list below shows that it sent only one
        // window before stop.
        Thread.sleep(100)
        dc.stop()
        dc.send()
        dc.setPosition(null)
        dc.send()
        // The expected list reads as follows. First 0..40, with no position set. Then 95..135
        // twice: once from the send after setPosition(95) and once from the timer's tick. Then
        // 120..160 from the send after stop, which is the 40 s slot following 95's. Finally 0..40
        // again, once the position is cleared.
        assertEquals(listOf(DanmuParam(0, 40), DanmuParam(95, 135), DanmuParam(95, 135), DanmuParam(120, 160), DanmuParam(0, 40)), sent)
    }
}
