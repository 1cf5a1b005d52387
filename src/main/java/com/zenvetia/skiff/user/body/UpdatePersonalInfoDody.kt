/*
 * Immutable holder for a user id, avatar URL and nickname, kept by @Keep.
 */
package com.zenvetia.skiff.user.body

import androidx.annotation.Keep

@Keep
data class UpdatePersonalInfoDody(val appUserId: Long, val avatarUrl: String, val nickName: String)
