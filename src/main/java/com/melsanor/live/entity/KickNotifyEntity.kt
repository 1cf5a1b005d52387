/*
 * Carries a nullable kick code that KickReasonEnum.getValue turns into reason text.
 */
package com.melsanor.live.entity

data class KickNotifyEntity(val code: Int?)
