package com.melsanor.live.entity

/**
 * The replay window (in s) whose danmu are asked for.
 */
data class DanmuParam(val startTime: Int, val endTime: Int)
