/*
 * Immutable holder for five user profile strings, kept by @Keep during shrinking.
 */
package com.zenvetia.skiff.user.response

import androidx.annotation.Keep

@Keep
data class UserInfoResponse(val avatarUrl: String, val loginType: String, val mobile: String, val nickName: String, val melsanorUserId: String)
