/*
 * Holds a play-token reply; its live check is recomputed from roomStatus on each read.
 */
package com.zenvetia.skiff.study.response

import androidx.annotation.Keep

@Keep
data class PlayTokenResponse(
        val clientType: String,
        val payload: String,
        val studentH5URL: String,
        val type: String,
        val roomStatus: Int
) {

    /**
     * roomStatus 1, 2 or 3 gives true, so a status of 4 or 0 gives false.
     */
    val isLiveType: Boolean get() {
        return when(roomStatus) {
            1, 2, 3 -> true
            else -> false
        }
    }

    private var isLiveTypeFlag = false
    fun setLiveType(isLiveType: Boolean) {
        isLiveTypeFlag = isLiveType
    }
}
