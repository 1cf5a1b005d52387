/*
 * Login reply holding a numeric id and a token string.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class LoginResponse(
  val id: Long,
  val token: String,
)
