/*
 * Holds the two stream pull URLs, HLS and FLV, either possibly null.
 */
package com.melsanor.live.entity

data class BeginLiveEntity(
    val hlsPullUrl: String?,
    val flvPullUrl: String?
)
