/*
 * Carries a single nullable content string, the only field this request has.
 */
package com.melsanor.live.entity

data class PublicChatRequest(val content: String?)
