/*
 * Request payload with a single ops code that defaults to one.
 */
package com.zenvetia.skiff.study.body

import androidx.annotation.Keep

@Keep
data class SubscribeCourseBody(
    val ops: Int = 1
)
