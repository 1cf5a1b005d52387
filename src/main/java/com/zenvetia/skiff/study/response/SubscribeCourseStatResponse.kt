/*
 * Holds a single integer subscribeState as a kept data class.
 */
package com.zenvetia.skiff.study.response

import androidx.annotation.Keep

@Keep
data class SubscribeCourseStatResponse (
    val subscribeState: Int
        ){

}
