package com.zenvetia.skiff.study

import android.widget.ImageView
import android.widget.TextView
import app.screen.Logger
import app.screen.TimeFormatter
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvetia.skiff.R
import com.zenvetia.skiff.study.response.TodayLesson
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

/**
 * Countdowns run in [scope], so they end with it.
 */
class StudyTodayCourseAdapter(private val scope: CoroutineScope) : BaseMultiItemQuickAdapter<TodayLesson, BaseViewHolder>() {

    /**
     * The countdown of each not-started lesson by id; a row bound again cancels the one before.
     */
    private val countdowns = HashMap<Long, Job>()

    /**
     * Types 1 to 3 each map to a live-status layout. Type 0 uses the empty layout, and convert
     * binds nothing for it.
     */
    init {
        addItemType(1 ,
            R.layout.item_study_today_course_status_not_started ) // 待直播
        addItemType(2 ,
            R.layout.item_study_today_course_status_on_going) // 直播中
        addItemType(3 ,
            R.layout.item_study_today_course_status_has_ended) // 直播结束
        addItemType(0,  R.layout.item_empty_view) // 空视图
    }

    /**
     * item 绑定公共字段内容
     */
    fun bindCommonFields(holder: BaseViewHolder, item: TodayLesson) {
        holder.apply {
            // The holder stays tied to its item so the countdown keeps writing to this row's
            // TextView rather than a reused one.
            setIsRecyclable(false)
            setText(R.id.tv_course_title , item.lessonName)
        }
    }

    /**
     * 绑定 待直播/直播倒计时 item
     */
    fun bindNotStartedItem(holder: BaseViewHolder, item: TodayLesson) {
        holder.setText(R.id.tv_start_time , TimeFormatter.formatHourMinute(item.startTimeValue))
        // A row bound again goes on from the second it last showed. The first time, both times are
        // cut to whole seconds before subtracting: a start of 125000 ms and a server time of
        // 5000 ms give 120.
        countdowns.put(item.id, countDownCoroutines(
            item.countdownSeconds ?: ((item.startTimeValue / 1000) - (item.serverTime / 1000)),
            holder.getView<TextView>(R.id.tv_end_time),
            item,
            holder.adapterPosition
        ))?.cancel()
    }

    fun bindOnGoingItem(holder: BaseViewHolder, item: TodayLesson) {
        Glide.with(context).asGif().load(R.drawable.study_item_today_course_on_going_ic)
            .into(holder.getView<ImageView>(R.id.iv_on_going_ic))
    }

    fun bindHasEndedItem(holder: BaseViewHolder, item: TodayLesson) {
    }

    fun countDownCoroutines(
        second: Long,
        view: TextView,
        item: TodayLesson,
        position: Int,
        onStart: (() -> Unit)? = null,
        onEnd: (() -> Unit)? = null,
        launchScope: CoroutineScope = scope
    ): Job {
        return flow {
            var remaining = second
            // This counts down to 0 inclusive, so 120 gives 121 ticks. A negative start emits
            // nothing and completes at once.
            while (remaining >= 0)
                emit(remaining--).also { delay(1000L) }
        }
            .flowOn(Dispatchers.Main)
            .onStart { onStart?.invoke() }
            .onCompletion {
                // A cancelled countdown (its row bound again, or its scope ended) changes nothing.
                if (it != null) return@onCompletion
                Logger.logDebug("debug","倒计时完成 变为直播中")
                // 倒计时结束后，本地把课程状态改为直播中
                item.roomStatus = 2
                notifyDataSetChanged()
            }
            .onEach {
                view.text = TimeFormatter.formatDuration(it)
                item.countdownSeconds = it
            }
            .launchIn(launchScope)
    }

    override fun convert(holder: BaseViewHolder, item: TodayLesson) {
        when (item.itemType) {
            1 -> {
                bindCommonFields(holder , item)
                bindNotStartedItem(holder , item)
            }
            2 -> {
                bindCommonFields(holder , item)
                bindOnGoingItem(holder , item)
            }
            3 -> {
                bindCommonFields(holder , item)
                bindHasEndedItem(holder , item)
            }
        }
    }
}
