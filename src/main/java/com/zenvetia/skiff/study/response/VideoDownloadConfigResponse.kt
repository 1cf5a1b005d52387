/*
 * Immutable holder for a video download config's appId, fileId and psign.
 */
package com.zenvetia.skiff.study.response

import androidx.annotation.Keep

@Keep
data class VideoDownloadConfigResponse(
    val appId: String,
    val fileId: String,
    val psign: String
)
