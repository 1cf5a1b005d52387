/*
 * Kept data class pairing a data string with a type string.
 */
package com.zenvetia.skiff.push

import androidx.annotation.Keep

@Keep
data class PushResponse(val data: String, val type: String)
