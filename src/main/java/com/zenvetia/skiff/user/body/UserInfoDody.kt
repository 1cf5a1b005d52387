/*
 * Immutable holder for a single user id, kept by @Keep during shrinking.
 */
package com.zenvetia.skiff.user.body

import androidx.annotation.Keep

@Keep
data class UserInfoDody(val appUserId: Long)
