package com.melsanor.live.entity

/**
 * code 1 means success; desc carries the reason otherwise.
 */
data class LoginReplyEntity(
    val code: Int?,
    val desc: String?,
    val roomInfo: RoomInfoEntity?
)
