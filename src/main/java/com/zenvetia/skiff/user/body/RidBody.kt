/*
 * Holds three constructor strings, two fixed integers of 1, and a regId that starts null.
 */
package com.zenvetia.skiff.user.body

import androidx.annotation.Keep

@Keep
data class RidBody(val appName: String, val appVersion: String, val userId: String) {
	val os: Int = 1
	val pushPlatform: Int = 1
	var regId: String? = null
}
