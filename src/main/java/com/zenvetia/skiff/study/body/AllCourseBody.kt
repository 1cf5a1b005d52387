/*
 * Request payload for a paged course list; countPerPage is declared outside the constructor, so it
 * is always ten.
 */
package com.zenvetia.skiff.study.body

import androidx.annotation.Keep

@Keep
data class AllCourseBody(
    val courseId: String,
    val courseType: String,
    val tenantId: Long,
    val pageIndex: Int
) {
    val countPerPage = 10
}
