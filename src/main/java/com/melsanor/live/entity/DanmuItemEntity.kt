package com.melsanor.live.entity

/**
 * start is the danmu's offset in ms from the start (startTime) of the window it was asked for.
 */
class DanmuItemEntity(var start: Long? = null) : ChatMessageEntity()
