/*
 * Renders the paged lesson list as a multi-type list with load-more support, where each row's
 * layout follows the item's itemType. convert binds the shared sequence, date and name for the
 * three lesson types, then adds a per-type status: the start time, the start time plus an animated
 * GIF, or the finished label with the download state. Empty-type rows have no branch in convert
 * and only show their layout.
 */
package app.study.course.list

import android.graphics.Color
import android.text.TextPaint
import android.widget.ImageView
import android.widget.TextView
import app.screen.TimeFormatter
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvetia.skiff.R
import com.zenvetia.skiff.study.response.AllCourseResponse
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.module.LoadMoreModule

class AllCourseAdapter : BaseMultiItemQuickAdapter<AllCourseResponse, BaseViewHolder>(), LoadMoreModule {

    init {
        addItemType(
            StudyCourseListTypeConfig.ITEM_TYPE_NOT_STARTED,
            R.layout.item_study_course_list_not_started
        )
        addItemType(
            StudyCourseListTypeConfig.ITEM_TYPE_ON_GOING,
            R.layout.item_study_course_list_on_going
        )
        addItemType(StudyCourseListTypeConfig.ITEM_TYPE_VIDEO, R.layout.item_study_course_list_video)
        addItemType(StudyCourseListTypeConfig.ITEM_TYPE_EMPTY, R.layout.item_empty_view)
        // Routes taps on the download block to the adapter's child-click listener, which the owner
        // sets.
        addChildClickViewIds(R.id.ll_download)
    }

    override fun convert(holder: BaseViewHolder, item: AllCourseResponse) {
        when (item.itemType) {
            StudyCourseListTypeConfig.ITEM_TYPE_NOT_STARTED -> {
                bindCourseInfo(holder, item)
                bindNotStartedStatus(holder, item)
            }
            StudyCourseListTypeConfig.ITEM_TYPE_ON_GOING -> {
                bindCourseInfo(holder, item)
                bindOnGoingStatus(holder, item)
            }
            StudyCourseListTypeConfig.ITEM_TYPE_VIDEO -> {
                bindCourseInfo(holder, item)
                bindVideoStatus(holder, item)
            }
        }
    }

    private fun bindCourseInfo(holder: BaseViewHolder, item: AllCourseResponse) {
        holder.setText(R.id.tv_course_sequence, item.courseSequence)
        val tv_course_name = holder.getView<TextView>(R.id.tv_course_name)
        holder.setText(
            R.id.tv_course_time_calendar,
            TimeFormatter.formatMonthDay(item.startTimeValue)
        )
        // 适配折行
        val paint: TextPaint = tv_course_name.paint
        // Prefixes the name with spaces so that its first line is indented by about the width of
        // the sequence text plus one character. Example: if that prefix measures 30 px and a space
        // measures 4 px, spaceCount is 7.5 and (7.5 - 1).toInt() gives 6 spaces. When the ratio is
        // under 2, the range is empty and no spaces are added.
        val spaceWidth = paint.measureText(" ")
        val stringWidth = paint.measureText(item.courseSequence + "第")
        val spaceCount = stringWidth / spaceWidth
        val stringBuffer = StringBuilder()
        for (i in 1..(spaceCount - 1).toInt()) {
            stringBuffer.append(" ")
        }
        tv_course_name.text = stringBuffer.toString() + item.lessonName
    }

    private fun bindNotStartedStatus(holder: BaseViewHolder, item: AllCourseResponse) {
        holder.setText(
            R.id.tv_room_status,
            TimeFormatter.formatHourMinute(item.startTimeValue)
        )
    }

    private fun bindOnGoingStatus(holder: BaseViewHolder, item: AllCourseResponse) {
        holder.setText(
            R.id.tv_room_status,
            TimeFormatter.formatHourMinute(item.startTimeValue)
        )
        // Glide reloads the GIF into this row's ImageView on every bind of an on-going row.
        Glide.with(context)
            .asGif()
            .load(R.drawable.study_item_course_list_on_going_ic)
            .into(holder.getView<ImageView>(R.id.iv_study_item_course_list_on_going))
    }

    private fun bindVideoStatus(holder: BaseViewHolder, item: AllCourseResponse) {
        // roomStatus 5 shows its own label, while 4 and any other value show the finished label.
        // The download block is hidden only when the status is exactly 4.
        var txt = "已下课"
        when (item.roomStatus) {
            4 -> txt = "已下课"
            5 -> txt = "点播已生成"
        }
        holder.setVisible(R.id.ll_download, item.roomStatus != 4)
        // downloadDone switches the text, colour and icon together. Both branches must set all
        // three, or a recycled row keeps stale values.
        if (item.downloadDone) {
            holder.setText(R.id.tv_download, "已下载")
            holder.setTextColor(R.id.tv_download, Color.parseColor("#5F78FC"))
            holder.setBackgroundResource(R.id.iv_download, R.mipmap.study_item_course_list_downloaded)
        } else {
            holder.setText(R.id.tv_download, "下载视频")
            holder.setTextColor(R.id.tv_download, Color.parseColor("#FF8711"))
            holder.setBackgroundResource(
                R.id.iv_download,
                R.mipmap.study_item_course_list_not_download_ic
            )
        }
        holder.setText(R.id.tv_room_status, txt)
    }

    /**
     * Type codes stored in AllCourseResponse.itemType; 0 marks the empty placeholder row.
     */
    object StudyCourseListTypeConfig {
        const val ITEM_TYPE_NOT_STARTED = 1
        const val ITEM_TYPE_ON_GOING = 2
        const val ITEM_TYPE_VIDEO = 3
        const val ITEM_TYPE_EMPTY = 0
    }

}
