package com.melsanor.live.entity

/**
 * status: 1 waiting, 2 live, 3 paused, 4 ended, 5 ended (desc shown). roomMode 3 plays hls.
 */
data class RoomInfoEntity(
    val vods: CdnVodEntity?,
    val name: String?,
    val status: Int?,
    val flvPullUrl: String?,
    val hlsPullUrl: String?,
    val roomMode: Int?
)
