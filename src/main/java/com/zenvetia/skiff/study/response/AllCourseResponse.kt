/*
 * Holds one lesson row of the course list and serves as a multi-type adapter item. Its view type
 * is computed from roomStatus on each read. Because roomStatus is mutable, changing it changes
 * which row layout the adapter picks.
 */
package com.zenvetia.skiff.study.response

import androidx.annotation.Keep
import app.study.course.list.AllCourseAdapter.StudyCourseListTypeConfig
import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class AllCourseResponse(
    val duration: Long,
    val endTime: String,
    val id: Long,
    val lessonName: String,
    val lessonType: Int,
    val liveId: String,
    val replayId: String,
    val reserveLessonDescUrl: String,
    val resourceId: String,
    var roomStatus: Int,
    val startTime: String,
    val startTimeValue: Long,
    val teachEmail: String,
    val teachPicture: String,
    val teacherName: String,
    val tenantId: Long,
    val videoUrl: String
) : MultiItemEntity {
    /**
     * Declared outside the constructor, so it is excluded from equals, hashCode and copy, and is
     * assigned after parsing.
     */
    var courseSequence: String? = null
    var downloadDone: Boolean = false // 本地记录是否下载完成

    // Item view type derived from the room status
    override val itemType: Int get() = when (roomStatus) {
        1 -> StudyCourseListTypeConfig.ITEM_TYPE_NOT_STARTED
        2, 3 -> StudyCourseListTypeConfig.ITEM_TYPE_ON_GOING
        // For example, status 4 or 5 selects the video layout, while 0 or 6 falls through to the
        // empty layout.
        4, 5 -> StudyCourseListTypeConfig.ITEM_TYPE_VIDEO
        else -> StudyCourseListTypeConfig.ITEM_TYPE_EMPTY
    }
}
