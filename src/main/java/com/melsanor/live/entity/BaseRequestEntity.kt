package com.melsanor.live.entity

/**
 * One packet sent on a channel. payload is itself a JSON string.
 */
data class BaseRequestEntity(val cmd: Int, val payload: String)
