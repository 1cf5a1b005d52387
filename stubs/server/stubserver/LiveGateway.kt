// Stands in for the live service: the VOD download config at https://xlive.example/v1/api/vod/download/hls,
// and the live gateway on stream.example / uat.stream.example — WebSockets /ws/gate (room login, heartbeat,
// public chat in, begin/pause/end pushed as the lesson's times pass), /ws/danmu-gate (chat out),
// /ws/vod-gate (replay danmu by time window) and the live SDK's POST /auth/refresh.
// Frames both ways: {"cmd": <int>, "payload": "<JSON string>"}; a room token comes from the backend's
// /third/room/getLoginToken.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LiveGateway(private val backend: CourseBackend) {
    private val gson = Gson()
    private val conns = CopyOnWriteArrayList<Conn>()
    private var timer: ScheduledExecutorService? = null

    /** One WebSocket on a gate ("gate", "danmu-gate" or "vod-gate"); ticket is set by a good login. */
    inner class Conn(val gate: String) : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        @Volatile var ticket: RoomTicket? = null
        @Volatile var status = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            conns += this
            StubServer.log("ws $gate opened")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                onFrame(this, text)
            } catch (e: Exception) {
                StubServer.log("ws $gate bad frame $text: $e")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            conns -= this
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            conns -= this
            StubServer.log("ws $gate closed ($code)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            conns -= this
            StubServer.log("ws $gate failed: $t")
        }

        fun send(cmd: Int, payload: Any) {
            val text = gson.toJson(linkedMapOf("cmd" to cmd, "payload" to gson.toJson(payload)))
            StubServer.log("ws $gate <- $text")
            ws?.send(text)
        }
    }

    fun handle(path: String, request: RecordedRequest): MockResponse = when {
        path == "/ws/gate" || path == "/ws/danmu-gate" || path == "/ws/vod-gate" ->
            MockResponse().withWebSocketUpgrade(Conn(path.removePrefix("/ws/")))
        path == "/auth/refresh" && request.method == "POST" -> {
            val old = runCatching { JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject.str("token") }.getOrNull()
            val token = backend.refreshRoomToken(old)
            StubServer.log("auth refresh $old -> $token")
            json(if (token != null) linkedMapOf("code" to 1, "token" to token) else linkedMapOf("code" to 0, "msg" to "token invalid"))
        }
        else -> StubServer.notFound()
    }

    /** GET /v1/api/vod/download/hls with the room token as Authorization: the replay's appId, fileId, psign. */
    fun handleVod(path: String, request: RecordedRequest): MockResponse {
        if (path != "/v1/api/vod/download/hls" || request.method != "GET") return StubServer.notFound()
        val ticket = backend.roomTicket(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return backend.answer(0, "房间令牌无效")
        val replay = ticket.lesson.replay
        if (ticket.lesson.status(System.currentTimeMillis()) != 5 || replay == null) return backend.answer(2, "回放尚未生成")
        return backend.answer(1, "成功", linkedMapOf("appId" to replay.str("appId"), "fileId" to replay.str("fileId"),
            "psign" to backend.psign(replay)))
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(gson.toJson(body))

    private fun onFrame(c: Conn, text: String) {
        StubServer.log("ws ${c.gate} -> $text")
        val frame = JsonParser.parseString(text).asJsonObject
        val cmd = frame.int("cmd")
        val payload = frame.str("payload")?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() } ?: JsonObject()
        when {
            c.gate == "gate" && cmd == 100001 || c.gate == "danmu-gate" && cmd == 400001 || c.gate == "vod-gate" && cmd == 600001 ->
                login(c, cmd, payload.str("token"))
            c.gate != "vod-gate" && cmd == 200001 || c.gate == "vod-gate" && cmd == 700001 ->
                c.send(cmd, mapOf("userCount" to conns.count { it.gate == c.gate && it.ticket != null && it.ticket?.lesson == c.ticket?.lesson }))
            c.gate == "gate" && cmd == 300002 -> chat(c, payload.str("content"))
            c.gate == "vod-gate" && cmd == 600003 -> danmus(c, payload.long("startTime") ?: 0, payload.long("endTime") ?: 0)
            else -> StubServer.log("ws ${c.gate}: cmd $cmd not served")
        }
    }

    /** The login reply (LoginReplyEntity) for every gate: {code, desc, roomInfo}; vods only for a ready replay. */
    private fun login(c: Conn, cmd: Int, token: String?) {
        val ticket = backend.roomTicket(token) ?: return c.send(cmd, linkedMapOf("code" to 0, "desc" to "房间令牌无效，请重新进入"))
        val lesson = ticket.lesson
        val status = lesson.status(System.currentTimeMillis())
        c.ticket = ticket
        c.status = status
        val room = linkedMapOf<String, Any>("name" to lesson.name, "status" to status, "flvPullUrl" to flvUrl(lesson),
            "hlsPullUrl" to hlsUrl(lesson), "roomMode" to (lesson.json.int("roomMode") ?: 1))
        val replay = lesson.replay
        if (status == 5 && replay != null) {
            room["vods"] = linkedMapOf("appId" to replay.str("appId"), "psign" to backend.psign(replay), "fileId" to replay.str("fileId"))
        }
        c.send(cmd, linkedMapOf("code" to 1, "desc" to DESC[status], "roomInfo" to room))
    }

    private fun chat(c: Conn, content: String?) {
        val ticket = c.ticket ?: return StubServer.log("ws gate: chat before login dropped")
        if (content.isNullOrBlank()) return
        val line = ChatLine(ticket.user.nickName, content, System.currentTimeMillis() - ticket.lesson.start)
        backend.addChat(ticket.lesson, line)
        for (other in conns) {
            if (other.gate == "danmu-gate" && other.ticket?.lesson == ticket.lesson) {
                other.send(310002, linkedMapOf("nickName" to line.nickName, "content" to line.content))
            }
        }
    }

    /** Danmu window in seconds of the replay: the lesson's chat in [startTime, endTime), start in ms from startTime. */
    private fun danmus(c: Conn, startTime: Long, endTime: Long) {
        val lesson = c.ticket?.lesson ?: return StubServer.log("ws vod-gate: danmu before login dropped")
        val list = backend.chatBetween(lesson, startTime * 1000, endTime * 1000)
            .map { linkedMapOf("nickName" to it.nickName, "content" to it.content, "start" to it.atMs - startTime * 1000) }
        c.send(600003, mapOf("danmus" to list))
    }

    /** Every second: push begin (110000), pause (110001) or end (110002) to gate clients whose room status changed. */
    fun startTimer() {
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-live-timer").apply { isDaemon = true } }.apply {
            scheduleAtFixedRate({
                val now = System.currentTimeMillis()
                for (c in conns) {
                    val lesson = c.ticket?.lesson ?: continue
                    if (c.gate != "gate") continue
                    val status = lesson.status(now)
                    val was = c.status
                    if (status == was) continue
                    c.status = status
                    when {
                        status == 2 -> c.send(110000, linkedMapOf("hlsPullUrl" to hlsUrl(lesson), "flvPullUrl" to flvUrl(lesson)))
                        status == 3 -> c.send(110001, JsonObject())
                        status >= 4 && was < 4 -> c.send(110002, JsonObject())
                    }
                }
            }, 1, 1, TimeUnit.SECONDS)
        }
    }

    fun stop() {
        timer?.shutdownNow()
        for (c in conns) c.ws?.close(1001, "server stopping")
        conns.clear()
    }

    private fun flvUrl(l: Lesson) = "https://stream.example/live/${l.liveId}.flv"
    private fun hlsUrl(l: Lesson) = "https://stream.example/live/${l.liveId}.m3u8"

    companion object {
        private val DESC = mapOf(1 to "直播未开始", 2 to "直播中", 3 to "直播暂停中", 4 to "直播已结束", 5 to "直播已结束，请观看回放")
    }
}
