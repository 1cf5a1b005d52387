/*
 * Request payload carrying the course id, numeric course type and tenant id.
 */
package com.zenvetia.skiff.study.body

import androidx.annotation.Keep

@Keep
data class UpdateLessonStatusBody(
    val courseId: Long,
    val courseType: Int,
    val tenantId: Long
)
