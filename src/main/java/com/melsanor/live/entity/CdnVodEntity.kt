package com.melsanor.live.entity

/**
 * The replay video of a room; appId is a numeric string.
 */
data class CdnVodEntity(
    val appId: String?,
    val psign: String?,
    val fileId: String?
)
