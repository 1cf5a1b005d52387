package com.melsanor.live.entity

enum class KickReasonEnum(private val code: Int, private val desc: String) {
    ADMIN_KICK(1, "被管理员踢出直播间");

    /**
     * The reason text for a kick code, or null for an unknown code.
     */
    fun getValue(code: Int?): String? = values().firstOrNull { it.code == code }?.desc
}
