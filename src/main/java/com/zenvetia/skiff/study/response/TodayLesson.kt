/*
 * Holds one lesson for a multi-type list adapter, whose row type comes from a locally set
 * roomStatus.
 */
package com.zenvetia.skiff.study.response

import androidx.annotation.Keep
import com.chad.library.adapter.base.entity.MultiItemEntity

@Keep
data class TodayLesson(
        val duration: Long,
        val endTime: String,
        val id: Long,
        val lessonName: String,
        val lessonType: Int,
        val liveId: String,
        val replayId: String,
        val reserveLessonDescUrl: String,
        val resourceId: String,
        val roundsId: Int,
        val startTime: String,
        val startTimeValue: Long,
        val teachEmail: String,
        val teachPicture: String,
        val teacherName: String,
        val tenantId: Long,
        val videoUrl: String

):MultiItemEntity{
        /**
         * 不在构造参数中的本地状态字段
         */
        var serverTime: Long = 0
        /**
         * These are body properties, so data class equals and toString ignore them, and copy
         * resets them to defaults.
         */
        var roomStatus: Int = 0
        var countdownSeconds: Long? = null

        /**
         * A roomStatus of 1 gives row 1, 2 or 3 give 2, 4 or 5 give 3, and anything else,
         * including the default 0, gives 0.
         */
        override val itemType: Int get() {

                // 按房间状态映射列表条目类型
                return when(roomStatus){
                        1 -> 1
                        2, 3 -> 2
                        4, 5 -> 3
                        else -> 0
                }
        }
}
