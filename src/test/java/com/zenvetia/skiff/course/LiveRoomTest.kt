package com.zenvetia.skiff.course

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.EnvConfig
import app.listener.LogDispatcher
import app.listener.Logger
import com.google.gson.Gson
import com.melsanor.live.MelsanorLiveSdk
import com.melsanor.live.channel.WebSocketChannel
import com.melsanor.live.presenter.LivePresenter
import com.tencent.liteav.superplayer.SuperPlayerDef.PlayerMode
import com.tencent.liteav.superplayer.SuperPlayerView
import com.therouter.TheRouter
import com.zenvetia.skiff.R
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import com.zenvetia.skiff.testing.TestSupport.advance
import com.zenvetia.skiff.testing.TestSupport.waitFor
import live.presenter.WebSocketPresenter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** A gateway frame: {cmd, payload as a JSON string}. */
internal fun frame(cmd: Int, payload: Any) = Gson().toJson(mapOf("cmd" to cmd, "payload" to Gson().toJson(payload)))

/** A private field of [o] or of a class it extends. */
@Suppress("UNCHECKED_CAST")
internal fun <T> field(o: Any, name: String): T {
    var c: Class<*>? = o.javaClass
    while (c != null) {
        runCatching { return c!!.getDeclaredField(name).apply { isAccessible = true }.get(o) as T }
        c = c.superclass
    }
    error("no field $name")
}

/** The live and the replay room, opened from their route against the stub gateway. */
@RunWith(AppTestRunner::class)
class LiveRoomTest {
    private val sdk get() = MelsanorLiveSdk.getInstance()
    private val logged = java.util.concurrent.CopyOnWriteArrayList<String?>().also {
        LogDispatcher.addLogger(object : Logger {
            override fun debug(msg: String?) { it += msg }
            override fun error(msg: String?) {}
        })
    }

    @Test
    fun liveRoom() {
        val ctlA = open(roomToken("13800000911", 1007, 1), true)
        val a = ctlA.get()
        val presA = sdk.getLivePresenter()!!
        assertTrue(presA is LivePresenter)
        retryAfterLicenceError(a)
        assertTrue(a.isLivePlaying())
        assertEquals("https://stream.example/live/live-1007.flv", a.getPlayerView()!!.model!!.url)
        chatReady(1)
        say(a, "大家好")
        waitFor(what = "own chat") { "学员0911:大家好" in rows(a.getFullScreenChatList()) }

        // a second viewer in the same room: the SDK holds one room, so opening B closes A's
        val ctlB = open(roomToken("13800000912", 1007, 1), true)
        val b = ctlB.get()
        assertNull(presA.channel)
        chatReady(2)
        say(b, "老师好")
        waitFor(what = "chat in B") { "学员0912:老师好" in rows(b.getFullScreenChatList()) }
        b.getPlayerView()!!.switchPlayMode(PlayerMode.WINDOW) // the chat moves back under the player
        assertEquals(listOf("学员0912:老师好"), rows(b.getChatList()))
        leave(ctlB, "13800000912")
        ctlA.pause().stop().destroy()
    }

    @Test
    fun replayRoom() {
        val ctl = open(roomToken("13800000913", 1001, 1), false)
        val r = ctl.get()
        assertEquals(View.GONE, r.findViewById<View>(R.id.bottom_edit_send_rl).visibility)
        assertTrue(sdk.getLivePresenter() is WebSocketPresenter)
        retryAfterLicenceError(r)
        val model = r.getPlayerView()!!.model!!
        assertEquals(1500012345, model.appId)
        assertEquals("528589079001", model.videoId!!.fileId)
        assertEquals(r.getLoginReply()!!.roomInfo!!.vods!!.psign, model.videoId!!.pSign)

        // window 0..40 s: "老师好" at 5 s, "声音清楚" at 30 s of the replay
        val full = { rows(r.getFullScreenChatList()) }
        waitFor(what = "first danmu") { advance(1000); "小周:老师好" in full() }
        advance(24_000)
        assertFalse("阿青:声音清楚" in full())
        advance(1_000)
        assertTrue("阿青:声音清楚" in full())
        // a seek asks for 600..640 at once: "老王" at 610 s shows 10 s after its window arrives
        field<SuperPlayerView.OnSuperPlayerViewCallback>(r.getPlayerView()!!, "callback").onSeek(600)
        val queued = field<Lazy<android.os.Handler>>(r, "handler\$delegate").value
        waitFor(what = "window after seek") { queued.hasMessages(0) }
        val wang = "老王:val 和 var 有什么区别？"
        advance(9_999)
        assertFalse(wang in full())
        advance(1)
        assertEquals(listOf("小周:老师好", "阿青:声音清楚", wang), full())
        // more than the list holds: it follows the newest, in full screen and back under the player
        val many = (1..12).map { mapOf("nickName" to "n", "content" to "m$it", "start" to 0) }
        sdk.getLivePresenter()!!.channel!!.onTextMessage(frame(600003, mapOf("danmus" to many)))
        waitFor(what = "newest shown") { full().lastOrNull() == "n:m12" }
        r.getPlayerView()!!.switchPlayMode(PlayerMode.WINDOW)
        assertEquals("n:m12", rows(r.getChatList()).last())
        leave(ctl, "13800000913")
    }

    /** Status views from the login reply and the gateway's pushes, driven by frames on the room channel. */
    @Test
    fun roomViews() {
        val bad = open("rt-unknown", true).get()
        waitFor(what = "bad token closes") { bad.isFinishing }
        assertEquals("房间令牌无效，请重新进入", ShadowToast.getTextOfLatestToast())
        sdk.release()

        val a = open(roomToken("13800000914", 3009, 2), true).get()
        waitFor(what = "waiting view") { shows(a, "直播未开始") }
        waitFor(what = "loading icon") { a.findViewById<ImageView>(R.id.loading_iv).drawable != null }
        assertEquals("直播间晚开", a.getPlayerView()!!.title)
        assertTrue(a.getPlayerView()!!.isTitleKeptVisible)
        val ch = sdk.getLivePresenter()!!.channel!!
        val play = { cmd: Int, payload: Any -> ch.onTextMessage(frame(cmd, payload)); step { a.getPlayerView()!!.model != null }; a.getPlayerView()!!.model!!.url }
        val login = { status: Int, more: Map<String, Any> -> mapOf("code" to 1, "desc" to "d$status", "roomInfo" to mapOf("status" to status, "hlsPullUrl" to "h1", "roomMode" to 3) + more) }
        val none = emptyMap<String, Any>()

        assertEquals("f1", play(100001, login(2, mapOf("flvPullUrl" to "f1"))))
        assertFalse(shows(a, "直播未开始"))
        waitFor { a.getPlayerView()!!.model == null }
        assertEquals("h1", play(100001, login(2, none))) // no flv: hls
        waitFor { a.getPlayerView()!!.model == null }
        assertEquals("h2", play(110000, mapOf("hlsPullUrl" to "h2", "flvPullUrl" to "f2"))) // roomMode 3: hls
        waitFor(what = "error view") { shows(a, "播放失败") }
        a.findViewById<TextView>(R.id.retry_tv).performClick()
        assertEquals("h2", a.getPlayerView()!!.model!!.url) // retry plays the stream that failed
        ch.onTextMessage(frame(210003, mapOf("code" to 2))) // a kick reason the SDK has no text for
        ch.onTextMessage(frame(110001, none))
        waitFor(what = "pause view") { shows(a, "直播已暂停") }
        ch.onTextMessage(frame(110002, none))
        waitFor(what = "end view") { shows(a, "直播已结束") && !shows(a, "直播已暂停") }
        ch.onTextMessage(frame(100001, login(3, none)))
        waitFor(what = "pause view from login") { shows(a, "直播已暂停") && !shows(a, "直播已结束") }
        ch.onTextMessage(frame(100001, login(5, none)))
        waitFor(what = "status 5") { ShadowToast.getTextOfLatestToast() == "d5" }
        assertTrue(shows(a, "直播已结束"))
        advance(2900)
        assertFalse(a.isFinishing)
        advance(100)
        assertTrue(a.isFinishing)
        assertNull(sdk.getLivePresenter())
    }

    private fun roomToken(mobile: String, lessonId: Long, tenantId: Int): String {
        val body = mapOf("lessonId" to "$lessonId", "roomId" to "live-$lessonId", "tenantId" to tenantId)
        return TestSupport.post("third/room/getLoginToken", body, TestSupport.loginAs(mobile)).getAsJsonObject("data").get("payload").asString
    }

    /** Opens the room the way the app does: its route with the extras token and isLive. */
    private fun open(token: String, live: Boolean): ActivityController<OnlineLivePlayerActivity> {
        val app = RuntimeEnvironment.getApplication()
        TheRouter.build("http://zenvetia.com/onlineLivePlayerActivity").withString("token", token).withBoolean("isLive", live).navigation(app)
        return Robolectric.buildActivity(OnlineLivePlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** No licence: error view and toast; "重试" hands the model to the player again. */
    private fun retryAfterLicenceError(a: OnlineLivePlayerActivity) {
        waitFor(what = "error view") { shows(a, "播放失败") }
        assertEquals("-5:播放器 Licence 校验失败，未设置 Licence", ShadowToast.getTextOfLatestToast())
        val retry = a.findViewById<TextView>(R.id.retry_tv)
        assertEquals("重试", retry.text)
        retry.performClick()
        assertFalse(shows(a, "播放失败"))
    }

    /** Waits until [n] chat channels have logged in (the SDK logs "弹幕登录成功"). */
    private fun chatReady(n: Int) = waitFor(what = "chat login") { logged.count { it == "弹幕登录成功" } >= n }

    private fun say(a: OnlineLivePlayerActivity, text: String) {
        val input = a.findViewById<TextView>(R.id.input_msg_et)
        input.text = text
        assertTrue(a.getSendButton()!!.isEnabled)
        a.getSendButton()!!.performClick()
        assertEquals("", input.text.toString())
    }

    /** Leaving releases the SDK: channels closed, timers stopped, the auth refresh sent. */
    private fun leave(ctl: ActivityController<OnlineLivePlayerActivity>, mobile: String) {
        val p = sdk.getLivePresenter()!!
        val channels = listOfNotNull(p.channel, (p as? LivePresenter)?.let { field<WebSocketChannel?>(it, "chatChannel") })
        val token = EnvConfig.token
        ctl.pause().stop().destroy()
        assertNull(sdk.getLivePresenter())
        waitFor(what = "auth refresh") { EnvConfig.token != token }
        assertEquals(mobile, TestSupport.backend.roomTicket(EnvConfig.token)!!.user.mobile)
        for (c in channels) {
            waitFor(what = "closed") { c.client == null && c.isShutdown() }
            assertNull(field<Any?>(c.heartbeat!!, "executor"))
            (c as? app.channel.DanmuChannel)?.let { assertNull(field<Any?>(it.danmuConnector!!, "executor")) }
        }
    }

    /** Runs the main looper one due task at a time until [cond] holds (before the player's error fires). */
    private fun step(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (!looper.isIdle) looper.runOneTask() else Thread.sleep(10)
        }
    }

    /** The rows [rv] shows, laid out now (the looper's clock stays put). */
    private fun rows(rv: RecyclerView?): List<String> {
        advance(0)
        rv ?: return emptyList()
        rv.measure(MeasureSpec.makeMeasureSpec(rv.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rv.height, MeasureSpec.EXACTLY))
        rv.layout(rv.left, rv.top, rv.right, rv.bottom)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.isShown }.map {
            it.findViewById<TextView>(R.id.tv_chat_name).text.toString() + ":" + it.findViewById<TextView>(R.id.tv_chat_content).text
        }
    }

    private fun shows(a: OnlineLivePlayerActivity, text: String): Boolean {
        fun find(v: View): Boolean = (v is TextView && v.text == text && v.isShown) ||
            (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return find(a.window.decorView)
    }
}
