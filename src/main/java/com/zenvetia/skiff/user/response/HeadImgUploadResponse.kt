/*
 * Immutable holder for one file URL string, kept by @Keep during shrinking.
 */
package com.zenvetia.skiff.user.response

import androidx.annotation.Keep

@Keep
data class HeadImgUploadResponse(val fileUrl: String)
