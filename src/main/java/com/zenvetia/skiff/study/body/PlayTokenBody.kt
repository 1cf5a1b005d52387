/*
 * Request payload that pairs a lesson id and room id within one tenant.
 */
package com.zenvetia.skiff.study.body

import androidx.annotation.Keep

@Keep
data class PlayTokenBody(
    val lessonId: String,
    val roomId: String,
    val tenantId: Long
)
