package com.melsanor.live.entity

/**
 * A row of the chat list: public chat and replayed danmu both show as this.
 */
open class ChatMessageEntity(
    var nickName: String? = null,
    var content: String? = null
)
