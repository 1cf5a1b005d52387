/*
 * Wraps a nullable list of danmu items, each timed by its start offset.
 */
package com.melsanor.live.entity

data class DanmuReplyEntity(val danmus: List<DanmuItemEntity>?)
