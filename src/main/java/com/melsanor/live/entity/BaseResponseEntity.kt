package com.melsanor.live.entity

/**
 * One packet received on a channel; payload is a JSON string that the channel parses by cmd.
 */
class BaseResponseEntity {
    private var cmd: Int? = null
    private var payload: String? = null

    fun getCmd(): Int? = cmd

    fun getPayload(): String? = payload
}
