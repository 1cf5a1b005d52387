package com.melsanor.live.entity

/**
 * start is the danmu's time in the replay, in ms.
 */
class DanmuItemEntity(var start: Long? = null) : ChatMessageEntity()
