/*
 * Login request body whose device fields default to the phone's model and SDK level.
 */
package unnamed

import android.os.Build

import androidx.annotation.Keep

@Keep
data class LoginBody(
  val loginType: Int,
  val device: String = Build.MODEL,
  val os: String = "android",
  val osVersion: String = Build.VERSION.SDK_INT.toString(),
) {
  /**
   * Body properties are left out of the data class equals, hashCode, toString and copy.
   */
  var loginToken: String? = null
  var mobile: String? = null
  var smsCode: String? = null
}
