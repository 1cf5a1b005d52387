/*
 * Each refresh call asks the authService on the shared OkHttpManager client to refresh the token.
 */
package app.auth

import com.melsanor.live.http.OkHttpManager
import com.melsanor.live.http.authService

class TokenRefresher() {
    interface Callback{

    }
    fun refresh() {
        OkHttpManager.getInstance().getClient().authService.refreshToken()
    }
}
