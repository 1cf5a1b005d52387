/*
 * Course detail reply holding titles, share text, a description image and today's lessons.
 */
package com.zenvetia.skiff.study.response

import androidx.annotation.Keep

@Keep
data class CourseDetailResponse(
    val classId: String,
    val courseId: Long,
    val descImgUrl: String,
    val shareTitle: String,
    val title: String,
    val todayLessonList: List<TodayLesson>
)
