/*
 * Shows a countdown to a lesson plus a subscribe button, then opens the live player when the
 * countdown ends. onCreate reads the public lesson field, and the lesson's countdownSeconds starts
 * a once-per-second flow that writes hours, minutes and seconds into three TextViews. When that
 * flow completes normally it calls navigateToPlayer, which requests a play token while a loading
 * dialog shows. A successful reply routes to the player with the token payload and closes this
 * screen. The subscribe button sends operateSubscribe and greys itself out once it succeeds.
 */
package com.zenvetia.skiff.study

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.network.RetrofitClient
import app.screen.Logger
import app.screen.dialog.LoadingDialog
import app.study.course.api.CourseApi
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.base.BaseTitleActivity
import com.zenvetia.skiff.study.body.PlayTokenBody
import com.zenvetia.skiff.study.body.SubscribeCourseBody
import com.zenvetia.skiff.study.response.PlayTokenResponse
import com.zenvetia.skiff.study.response.TodayLesson
import com.therouter.TheRouter
import common.ui.toast.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class StudyCourseStatusActivity : BaseTitleActivity() {
    /**
     * The CourseApi service created by RetrofitClient.
     */
    private val courseApi = RetrofitClient.create(CourseApi::class.java)
    /**
     * Bound in onCreate before the countdown starts, which matters because the countdown writes to
     * them.
     */
    lateinit var tv_hh: TextView
    lateinit var tv_mm: TextView
    lateinit var tv_ss: TextView

    @JvmField
    var title: String = ""

    /**
     * The lesson's countdownSeconds drives the timer, and its id, liveId and tenantId select the
     * play token; when lesson is null, no countdown runs and the player is never opened from here.
     */
    @JvmField
    var lesson: TodayLesson? = null

    @JvmField
    var courseStatus: Int? = null

    /**
     * Created at the end of onCreate, so it is still null before then and the ?. calls skip it.
     */
    private var loadingDialog: LoadingDialog? = null

    override fun getTitleText() = title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val subscribeView = findViewById<TextView>(R.id.tv_subscribe)
        tv_hh = findViewById(R.id.tv_hh)
        tv_mm = findViewById(R.id.tv_mm)
        tv_ss = findViewById(R.id.tv_ss)

        // Each tap sends a subscribe request with value 1; on success the button turns grey,
        // changes its label and stops taking clicks, while a failure leaves it unchanged.
        subscribeView.setOnClickListener {
            courseApi.operateSubscribe(SubscribeCourseBody(1)).observe(this@StudyCourseStatusActivity) {
                if (it.isSuccess) {
                    ToastUtil.showToast("订阅成功")
                    subscribeView.setBackgroundResource(R.drawable.study_my_course_class_unsubscribe_bg)
                    subscribeView.setTextColor(Color.parseColor("#CCCCCC"))
                    subscribeView.text = "已订阅"
                    subscribeView.isClickable = false
                }
            }
        }

        Logger.logDebug("kxl", "anyObject:$lesson")

        lesson?.let {
            //倒计时
            val countdownSeconds = it.countdownSeconds
            // countdownSeconds is nullable, and only a present value starts the timer.
            if (countdownSeconds != null) countDownCoroutines(countdownSeconds.toLong())
        }

        loadingDialog = LoadingDialog(this@StudyCourseStatusActivity)
    }

    /**
     * 进入直播页
     */
    private fun navigateToPlayer(
        lessonId: String, liveId: String, tenantId: Long
    ) {
        requestPlayToken(lessonId, liveId, tenantId)
    }

    private fun requestPlayToken(lessonId: String, liveId: String, tenantId: Long) {
        // While the dialog is showing a request is already pending, so a second call returns
        // without sending another.
        if (loadingDialog?.isShowing == true) return

        // The dialog is not shown while the activity is finishing, but the request still goes out.
        if (!isFinishing) loadingDialog?.show()

        val body = PlayTokenBody(
            lessonId, liveId, tenantId
        )
        // The reply goes to onPlayTokenResult, which also dismisses the dialog.
        courseApi.getLoginToken(body).observe(this@StudyCourseStatusActivity) {
            onPlayTokenResult(it)
        }
    }

    private fun onPlayTokenResult(result: BaseResponse<PlayTokenResponse>) {
        // The loading dialog goes either way; on failure nothing else happens. On success the
        // player opens with the payload as token, a missing body counts as not live, and this
        // screen finishes so back skips it.
        loadingDialog?.dismiss()
        if (result.isSuccess) {
            Logger.logDebug("kxl", "type: ${result.data?.type}")
            Logger.logDebug("kxl", "studentH5URL: ${result.data?.studentH5URL}")
            Logger.logDebug("kxl", "clientType: ${result.data?.clientType}")
            Logger.logDebug("kxl", "roomStatus: ${result.data?.roomStatus}")

            val data = result.data
            val isLive = data?.isLiveType ?: false
            val navi = TheRouter.build("http://zenvetia.com/onlineLivePlayerActivity")
            navi.withString("token", data?.payload)
            navi.withBoolean("isLive", isLive)
            navi.navigation(this@StudyCourseStatusActivity)
            finish()
        }
    }

    /**
     * 使用协程进行倒计时的实现
     *
     * @param countdownSeconds 倒计时多少秒 这里的countdownSeconds单位是秒
     * @param onStart          倒计时开始时的回调
     * @param onTick           未使用
     * @param scope            协程作用域（可以根据业务选择对应的线程）
     */
    private fun countDownCoroutines(
        countdownSeconds: Long,
        onStart: (() -> Unit)? = null,
        onTick: (() -> Unit)? = null,
        scope: CoroutineScope = lifecycleScope
    ): Job {
        return flow {
            // A shadowed local copy so the value can be decremented inside the flow.
            @Suppress("NAME_SHADOWING") var countdownSeconds = countdownSeconds
            // Emits every value from the start down to 0 inclusive, one per second; for example, a
            // start of 3 emits 3, 2, 1, 0 and completes after about four seconds. A negative start
            // emits nothing and completes at once, which still opens the player.
            while (0 <= countdownSeconds) {
                emit(countdownSeconds)
                countdownSeconds--
                delay(1000)
            }
        }.flowOn(Dispatchers.Main).onStart {
            onStart?.invoke()
        }.onCompletion {
            // Once the countdown has run down, not when it is cancelled, the player opens for the
            // lesson.
            if (it == null) lesson?.let {
                navigateToPlayer(it.id.toString(), it.liveId, it.tenantId)
            }
        }.onEach {
            // Zero means time is up, so all three fields show 00 and the one-second borrow below
            // is skipped.
            if (it == 0L) {
                tv_hh.text = "00"
                tv_mm.text = "00"
                tv_ss.text = "00"
                return@onEach
            }

            // Splits the remaining seconds; for example, 3725 gives h 1, m 2, s 5.
            val h = it.div(3600).toInt()
            val m = it.div(60).rem(60).toInt()
            val s = it.rem(60).toInt()

            // 倒计时
            var hStr: String
            var mStr: String
            var sStr: String

            // The display shows one second less than the emitted value, borrowing from minutes and
            // then hours; 3600 gives s -1 then 59, m -1 then 59, h 0, so 00:59:59. An emitted 1
            // shows 00:00:00, the same as 0.
            var newS = s - 1
            var newM = m
            var newH = h
            if (newS < 0) {
                newS = 59
                newM -= 1
            }

            if (newM < 0) {
                newM = 59
                newH -= 1
            }

            hStr = newH.toString()
            mStr = newM.toString()
            sStr = newS.toString()

            // Pads single digits to two; an hour value of 100 or more shows all of its digits.
            if (newH < 10) {
                hStr = "0$newH"
            }

            if (newM < 10) {
                mStr = "0$newM"
            }

            if (newS < 10) {
                sStr = "0$newS"
            }
            tv_hh.text = hStr
            tv_mm.text = mStr
            tv_ss.text = sStr
        }.launchIn(scope)
    }

    /**
     * The content layout id handed to the base class.
     */
    override fun getContentLayoutId() = R.layout.activity_course_not_started
}
