/*
 * Implements TokenRefresher.Callback with an empty body, overriding none of its members.
 */
package com.zenvetia.skiff.course

import app.auth.TokenRefresher

class AuthListener: TokenRefresher.Callback {

}
