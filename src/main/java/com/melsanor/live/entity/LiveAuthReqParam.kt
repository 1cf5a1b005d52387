/*
 * Declares no fields or members, so an instance carries no data at all.
 */
package com.melsanor.live.entity

class LiveAuthReqParam
