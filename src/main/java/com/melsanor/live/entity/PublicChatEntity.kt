/*
 * A ChatMessageEntity subtype adding nothing beyond the nickname and content fields.
 */
package com.melsanor.live.entity

class PublicChatEntity : ChatMessageEntity()
