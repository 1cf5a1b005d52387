/*
 * Declares the contract for starting a live authentication with a context, options and callback,
 * exposing the resulting presenter and releasing it afterwards.
 */
package app.live.auth

import android.content.Context

import com.melsanor.live.entity.LiveAuthReqParam

import app.auth.TokenRefresher
import live.presenter.BasePresenter

interface LiveAuth {

    /**
     * @param useLivePresenter 是否使用livePresenter
     */
    fun startAuth(
        context: Context?, useLivePresenter: Boolean, param: LiveAuthReqParam?,
        callback: TokenRefresher.Callback?
    )

    fun getPresenter(): BasePresenter?
    fun release()
}
