/*
 * Holds the user count, which is 0 when constructed without an argument.
 */
package com.melsanor.live.entity

data class HeartBeatReplyEntity(val userCount: Int = 0)
