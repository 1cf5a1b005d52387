/*
 * Forwards refresh requests to a TokenRefresher that it creates and owns.
 */
package app.auth

class AuthManager(private val mLiveAuthenticator: Authenticator) {
    private val tokenRefresher: TokenRefresher? =
        TokenRefresher()

    fun refresh() {
        tokenRefresher?.refresh()
    }
}
