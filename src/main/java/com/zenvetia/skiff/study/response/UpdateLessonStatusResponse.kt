package com.zenvetia.skiff.study.response

import androidx.annotation.Keep

/**
 * 上报课程状态
 */
@Keep
data class UpdateLessonStatusResponse(
        val duration: Long,
        val id: Long,
        val lessonType: Int,
        val liveId: String,
        val replayId: String,
        val roomStatus: Int
)
