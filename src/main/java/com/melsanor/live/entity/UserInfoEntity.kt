/*
 * Holds one user's identity, room, role and session, all nullable values.
 */
package com.melsanor.live.entity

data class UserInfoEntity(
    val tenantId: String?,
    val roomId: String?,
    val id: String?,
    val name: String?,
    val avatar: String?,
    val role: Int?,
    val sessionId: String?
)
