/*
 * Kept data class wrapping one mobile string; @Keep protects it from shrinking.
 */
package com.zenvetia.skiff.login.body

import androidx.annotation.Keep

@Keep
data class VerificationCodBody(
    val mobile: String,
)
