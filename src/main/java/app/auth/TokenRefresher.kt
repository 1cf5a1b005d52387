package app.auth

import com.melsanor.live.http.OkHttpManager

class TokenRefresher() {
    interface Callback{

    }
    /**
     * Goes through the shared OkHttpManager instance and returns nothing to the caller.
     */
    fun refresh() {
        OkHttpManager.getInstance().client.authService.refreshToken()
    }
}
