/*
 * Request payload that identifies one course by tenant, course id and numeric type.
 */
package com.zenvetia.skiff.study.body

import androidx.annotation.Keep

@Keep
data class CourseDetailBody(
    val tenantId: Long,
    val courseId: Long,
    val courseType: Int
)
