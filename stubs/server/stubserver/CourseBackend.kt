// Stands in for the course backend at https://api.zenvetia.example/course-app/api/v1/ (base_url):
// SMS-code and one-key login, user tokens (header "token"), profiles and avatar files, push
// registration ids, the classes and lessons of stubs/data/courses.json with each lesson's room status
// taken from the server clock, subscriptions, and the room tokens the live gateway accepts.
// State lives in memory while the server runs. Answers are BaseResponse: {code, msg, data, serverTime}.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.Date

class CourseClass(val json: JsonObject, val lessons: MutableList<Lesson> = mutableListOf()) {
    val id: String = json.str("id")!!
    val tenantId: Long = json.long("tenantId") ?: 1
    val courseType: String = json.str("courseType") ?: "1"
}

class Lesson(val id: Long, val cls: CourseClass, val round: Int, val json: JsonObject, val start: Long, val end: Long) {
    val name: String = json.str("lessonName") ?: "第${round}讲"
    val liveId = "live-$id"
    val replay: JsonObject? = json.getAsJsonObject("replay")
    private val pause = json.getAsJsonArray("pause")?.map { start + it.asLong * 60_000 }
    /** The room still reports "to come" this long after the start (a room opened late). */
    private val late = (json.long("late") ?: 0) * 60_000

    /** 1 to come, 2 live, 3 paused, 4 ended, 5 ended with its replay ready. */
    fun status(now: Long): Int = when {
        now < start + late -> 1
        now >= end -> if (replay != null) 5 else 4
        pause != null && now >= pause[0] && now < pause[1] -> 3
        else -> 2
    }

    fun field(name: String): String = json.str(name) ?: cls.json.str(name) ?: ""
}

class User(val id: Long, val mobile: String) {
    var nickName = "学员" + mobile.takeLast(4)
    var avatarUrl = ""
    var loginType = "1"
    val melsanorUserId = "mu$id"
}

class RoomTicket(val lesson: Lesson, val user: User)

class ChatLine(val nickName: String, val content: String, val atMs: Long)

class CourseBackend(dataFile: File) {
    private val gson = Gson()
    private val random = SecureRandom()
    private val loadedAt = System.currentTimeMillis()
    val classes: List<CourseClass>
    val lessons: Map<Long, Lesson>
    /** Mobiles the data file lists under "noCourse": their users are enrolled in no class. */
    private val noCourse: Set<String>

    val users = LinkedHashMap<String, User>() // by mobile
    val tokens = HashMap<String, User>()
    private val smsCodes = HashMap<String, Pair<String, Long>>() // mobile -> code, valid until
    /** The RidBody each user bound last (appName, appVersion, userId, os, pushPlatform, regId), by user id. */
    val rids = HashMap<Long, JsonObject>()
    val subscriptions = HashMap<Long, Int>()
    val roomTokens = HashMap<String, RoomTicket>()
    /** Public chat per lesson id, with its time in ms since the lesson's start. */
    val chats = HashMap<Long, MutableList<ChatLine>>()
    private val files = HashMap<String, Pair<String, ByteArray>>()

    init {
        val root = JsonParser.parseString(dataFile.readText()).asJsonObject
        classes = root.getAsJsonArray("classes").map { CourseClass(it.asJsonObject) }
        noCourse = root.getAsJsonArray("noCourse")?.map { it.asString }?.toSet() ?: emptySet()
        val all = LinkedHashMap<Long, Lesson>()
        for (cls in classes) {
            for ((i, e) in cls.json.getAsJsonArray("lessons").withIndex()) {
                val o = e.asJsonObject
                val start = o.long("inMinutes")?.let { loadedAt + it * 60_000 }
                    ?: LocalDate.now().plusDays(o.long("day") ?: 0).atTime(LocalTime.parse(o.str("at") ?: "19:00"))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                val lesson = Lesson(o.long("id")!!, cls, i + 1, o, start, start + (o.long("minutes") ?: 60) * 60_000)
                cls.lessons += lesson
                all[lesson.id] = lesson
                o.getAsJsonArray("chat")?.forEach {
                    val c = it.asJsonObject
                    chats.getOrPut(lesson.id) { mutableListOf() } += ChatLine(c.str("nickName") ?: "", c.str("content") ?: "", (c.long("at") ?: 0) * 1000)
                }
            }
            cls.lessons.sortBy { it.start }
        }
        lessons = all
    }

    @Synchronized
    fun lastSmsCode(mobile: String): String? = smsCodes[mobile]?.first

    @Synchronized
    fun roomTicket(token: String?): RoomTicket? = roomTokens[token]

    /** The live SDK's token refresh: a new room token for the same lesson and user. */
    @Synchronized
    fun refreshRoomToken(old: String?): String? {
        val ticket = roomTokens[old] ?: return null
        return newToken("rt-").also { roomTokens[it] = ticket }
    }

    @Synchronized
    fun addChat(lesson: Lesson, line: ChatLine) {
        chats.getOrPut(lesson.id) { mutableListOf() } += line
    }

    @Synchronized
    fun chatBetween(lesson: Lesson, fromMs: Long, toMs: Long): List<ChatLine> =
        chats[lesson.id].orEmpty().filter { it.atMs >= fromMs && it.atMs < toMs }.sortedBy { it.atMs }

    /** Mock psign: a JWT-shaped string over appId, fileId and its validity. */
    fun psign(replay: JsonObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val now = System.currentTimeMillis() / 1000
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(gson.toJson(linkedMapOf("appId" to replay.long("appId"), "fileId" to replay.str("fileId"),
            "currentTimeStamp" to now, "expireTimeStamp" to now + 86_400)).toByteArray())
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        mac.init(javax.crypto.spec.SecretKeySpec("stub-vod-key".toByteArray(), "HmacSHA256"))
        return "$head.$body." + enc.encodeToString(mac.doFinal("$head.$body".toByteArray()))
    }

    @Synchronized
    fun handle(path: String, request: RecordedRequest): MockResponse {
        if (path.startsWith("/files/") && request.method == "GET") {
            val file = files[path.removePrefix("/files/")] ?: return StubServer.notFound()
            return MockResponse().setHeader("Content-Type", file.first).setBody(Buffer().write(file.second))
        }
        val api = path.removePrefix("/course-app/api/v1/")
        if (api == path || request.method != "POST") return StubServer.notFound()
        val body = if (api == "user/headImgUpload") JsonObject() else parse(request.body.clone().readUtf8())
        when (api) {
            "user/sendVerificationCode" -> return sendCode(body.str("mobile"))
            "user/login" -> return login(body)
        }
        val user = tokens[request.getHeader("token")] ?: return answer(401, "token invalid")
        return when (api) {
            "user/getBaseInfo" -> if (body.long("appUserId") != user.id) answer(0, "用户不匹配") else answer(1, "成功", userInfo(user))
            "user/updatePersonalInfo" -> updateInfo(user, body)
            "user/headImgUpload" -> upload(user, request)
            "user/logout" -> if (body.long("appUserId") != user.id) answer(0, "用户不匹配") else {
                tokens.remove(request.getHeader("token"))
                StubServer.log("user ${user.id} logged out")
                answer(1, "已退出登录")
            }
            "push/bindRid" -> if (body.str("regId").isNullOrEmpty()) answer(0, "regId 不能为空") else {
                rids[user.id] = body
                StubServer.log("user ${user.id} bound rid ${body.str("regId")}")
                answer(1, "绑定成功")
            }
            "course/getcourseList" -> answer(1, "成功", if (user.mobile in noCourse) emptyList() else classes.map { courseInfo(it) })
            "course/getCourseDetail" -> courseDetail(body)
            "course/pageAllLesson" -> pageLessons(body)
            "subscribe/state" -> answer(1, "成功", mapOf("subscribeState" to (subscriptions[user.id] ?: 0)))
            "subscribe/operate" -> when (val ops = body.int("ops")) {
                0, 1 -> { subscriptions[user.id] = ops; answer(1, if (ops == 1) "订阅成功" else "已取消订阅") }
                else -> answer(0, "不支持的操作: $ops")
            }
            "third/room/getLoginToken" -> roomToken(user, body)
            else -> StubServer.notFound()
        }
    }

    private fun sendCode(mobile: String?): MockResponse {
        if (mobile == null || !MOBILE.matches(mobile)) return answer(0, "手机号格式不正确")
        // Unlike a real SMS login backend, no text message is sent here: the six-digit code is
        // only written to the server log and kept in smsCodes for five minutes, where lastSmsCode
        // can read it back.
        val code = "%06d".format(random.nextInt(1_000_000))
        smsCodes[mobile] = code to System.currentTimeMillis() + CODE_VALID_MS
        StubServer.log("SMS to $mobile: $code")
        return answer(1, "验证码已发送")
    }

    private fun login(body: JsonObject): MockResponse {
        val mobile: String
        when (body.int("loginType")) {
            1 -> {
                mobile = body.str("mobile") ?: ""
                val sent = smsCodes[mobile]
                val code = body.str("smsCode")
                when {
                    !MOBILE.matches(mobile) -> return answer(0, "手机号格式不正确")
                    code.isNullOrEmpty() -> return answer(0, "请输入验证码")
                    sent == null -> return answer(0, "请先获取验证码")
                    sent.second < System.currentTimeMillis() -> return answer(0, "验证码已过期，请重新获取")
                    sent.first != code -> return answer(0, "验证码错误")
                }
                smsCodes.remove(mobile)
            }
            0 -> mobile = oneKeyMobile(body.str("loginToken")) ?: return answer(0, "一键登录失败：令牌无效")
            else -> return answer(0, "不支持的登录方式")
        }
        val user = users.getOrPut(mobile) { User(10_000L + users.size + 1, mobile).also { StubServer.log("new user ${it.id} for $mobile") } }
        user.loginType = body.int("loginType").toString()
        val token = newToken("ut-")
        tokens[token] = user
        StubServer.log("user ${user.id} ($mobile) logged in, token $token")
        return answer(1, "登录成功", linkedMapOf("id" to user.id, "token" to token))
    }

    /** The JVerification stand-in's login token: "jv-" + base64url (no padding) of the phone number. */
    private fun oneKeyMobile(token: String?): String? {
        if (token == null || !token.startsWith("jv-")) return null
        // No verification service is asked for the number: the phone number is decoded straight
        // out of the token. In a real one-key login, the backend exchanges the token with the
        // verification service to get the number.
        val mobile = runCatching { String(Base64.getUrlDecoder().decode(token.removePrefix("jv-"))) }.getOrNull()
        return mobile?.takeIf { MOBILE.matches(it) }
    }

    private fun userInfo(u: User) = linkedMapOf("avatarUrl" to u.avatarUrl, "loginType" to u.loginType, "mobile" to u.mobile,
        "nickName" to u.nickName, "melsanorUserId" to u.melsanorUserId)

    private fun updateInfo(user: User, body: JsonObject): MockResponse {
        if (body.long("appUserId") != user.id) return answer(0, "用户不匹配")
        val nick = body.str("nickName")?.trim()
        if (nick.isNullOrEmpty()) return answer(0, "昵称不能为空")
        user.nickName = nick
        body.str("avatarUrl")?.takeIf { it.isNotEmpty() }?.let { user.avatarUrl = it }
        return answer(1, "修改成功")
    }

    private fun upload(user: User, request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return answer(0, "请以 multipart/form-data 上传")
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                if (!disposition.contains("name=\"file\"")) continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "avatar"
                val ext = fileName.substringAfterLast('.', "jpg").lowercase().filter { it.isLetterOrDigit() }
                val name = "${user.id}-${newToken("").take(12)}.$ext"
                val type = part.headers["Content-Type"] ?: if (ext == "png") "image/png" else "image/jpeg"
                files[name] = type to part.body.readByteArray()
                StubServer.log("user ${user.id} uploaded $fileName as /files/$name (${files[name]!!.second.size} bytes)")
                return answer(1, "上传成功", mapOf("fileUrl" to "https://api.zenvetia.example/files/$name"))
            }
        }
        return answer(0, "未收到文件")
    }

    private fun courseInfo(c: CourseClass) = linkedMapOf("categoryName" to c.json.str("categoryName"), "classId" to c.json.str("classId"),
        "classStatus" to c.json.str("classStatus"), "classStatusDesc" to c.json.str("classStatusDesc"), "courseType" to c.courseType,
        "id" to c.id, "name" to c.json.str("name"), "tenantId" to c.tenantId)

    private fun findClass(body: JsonObject): CourseClass? = classes.find {
        it.id == body.str("courseId") && it.tenantId == body.long("tenantId") && it.courseType == body.str("courseType")
    }

    /** A lesson as AllCourseResponse / TodayLesson read it. */
    private fun lessonInfo(l: Lesson, now: Long) = linkedMapOf("id" to l.id, "lessonName" to l.name, "lessonType" to 1,
        "liveId" to l.liveId, "replayId" to (l.replay?.str("fileId") ?: ""), "resourceId" to (l.replay?.str("fileId") ?: ""),
        "reserveLessonDescUrl" to "", "videoUrl" to "", "roundsId" to l.round, "roomStatus" to l.status(now),
        "startTime" to TIME.format(Date(l.start)), "endTime" to TIME.format(Date(l.end)), "startTimeValue" to l.start,
        "duration" to (l.end - l.start) / 1000, "teacherName" to l.field("teacherName"), "teachEmail" to l.field("teachEmail"),
        "teachPicture" to l.field("teachPicture"), "tenantId" to l.cls.tenantId)

    private fun courseDetail(body: JsonObject): MockResponse {
        val c = findClass(body) ?: return answer(0, "课程不存在")
        val now = System.currentTimeMillis()
        val today = LocalDate.now()
        val todays = c.lessons.filter { Date(it.start).toInstant().atZone(ZoneId.systemDefault()).toLocalDate() == today }
        return answer(1, "成功", linkedMapOf("classId" to c.json.str("classId"), "courseId" to c.id.toLong(),
            "descImgUrl" to c.json.str("descImgUrl"), "shareTitle" to c.json.str("shareTitle"), "title" to c.json.str("title"),
            "todayLessonList" to todays.map { lessonInfo(it, now) }))
    }

    private fun pageLessons(body: JsonObject): MockResponse {
        val c = findClass(body) ?: return answer(0, "课程不存在")
        val page = body.int("pageIndex") ?: 1
        val size = body.int("countPerPage") ?: 10
        if (page < 1 || size < 1 || size > 100) return answer(0, "分页参数错误")
        val now = System.currentTimeMillis()
        val list = c.lessons.drop((page - 1) * size).take(size).map { lessonInfo(it, now) }
        return answer(1, "成功", linkedMapOf("list" to list, "total" to c.lessons.size, "pageNum" to page, "pageSize" to size))
    }

    private fun roomToken(user: User, body: JsonObject): MockResponse {
        val lesson = body.str("lessonId")?.toLongOrNull()?.let { lessons[it] }
        if (lesson == null || lesson.liveId != body.str("roomId") || lesson.cls.tenantId != body.long("tenantId")) {
            return answer(0, "课程不存在")
        }
        val token = newToken("rt-")
        roomTokens[token] = RoomTicket(lesson, user)
        val status = lesson.status(System.currentTimeMillis())
        StubServer.log("room token $token for lesson ${lesson.id} (status $status), user ${user.id}")
        return answer(1, "成功", linkedMapOf("clientType" to "android", "payload" to token,
            "studentH5URL" to "https://xlive.example/room/${lesson.liveId}", "type" to if (status <= 3) "live" else "vod",
            "roomStatus" to status))
    }

    private fun newToken(prefix: String): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return prefix + bytes.joinToString("") { "%02x".format(it) }
    }

    private fun parse(text: String): JsonObject =
        runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    fun answer(code: Int, msg: String, data: Any? = null): MockResponse = MockResponse()
        .setHeader("Content-Type", "application/json;charset=UTF-8")
        .setBody(gson.toJson(linkedMapOf("code" to code, "msg" to msg, "data" to data, "serverTime" to System.currentTimeMillis())))

    companion object {
        private val MOBILE = Regex("1\\d{10}")
        private const val CODE_VALID_MS = 5 * 60_000L
        private val TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
}

private fun JsonObject.prim(key: String): JsonElement? = get(key)?.takeIf { it.isJsonPrimitive }

fun JsonObject.str(key: String): String? = prim(key)?.asString

fun JsonObject.long(key: String): Long? = prim(key)?.let { runCatching { it.asString.toLong() }.getOrNull() }

fun JsonObject.int(key: String): Int? = long(key)?.toInt()
