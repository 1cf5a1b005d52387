/*
 * Holds the token that AuthService.refreshToken sends as its JSON request body.
 */
package com.melsanor.live.entity

data class PayLoadEntity(val token: String?)
