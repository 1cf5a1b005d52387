/*
 * Implements live authentication by holding one presenter at a time. Each start releases the
 * previous presenter, builds a new one around a weak context reference, then asks it to connect
 * with the given parameters.
 */
package app.live.auth

import android.content.Context

import com.melsanor.live.entity.LiveAuthReqParam
import com.melsanor.live.presenter.LivePresenter

import app.auth.TokenRefresher
import live.presenter.BasePresenter
import live.presenter.WebSocketPresenter

import java.lang.ref.WeakReference

class LiveAuthController : LiveAuth {

    override fun startAuth(
            context: Context?, useLivePresenter: Boolean, param: LiveAuthReqParam?,
            callback: TokenRefresher.Callback?
    ) {
        // Destroys any presenter left from an earlier start, so a new start never leaves two
        // presenters held at once.
        resetPresenter()
        createPresenter(WeakReference<Context>(context), useLivePresenter, callback)
        requestAuth(param)
    }

    private var presenter: BasePresenter? = null

    override fun getPresenter() = presenter

    private fun resetPresenter() {
        release()
    }

    private fun createPresenter(
        reference: WeakReference<Context>,
        useLivePresenter: Boolean,
        callback: TokenRefresher.Callback?
    ) {
        // The flag picks the presenter type, and both types receive the same weak reference and
        // callback.
        presenter = if (useLivePresenter) {
            LivePresenter(reference, callback)
        } else {
            WebSocketPresenter(reference, callback)
        }
    }

    private fun requestAuth(param: LiveAuthReqParam?) {
        // A null parameter is replaced by a default-constructed one.
        presenter?.connectWithAuth(param ?: LiveAuthReqParam())
    }

    override fun release() {
        presenter?.destroy()
        // Clearing the field makes later release calls do nothing and makes getPresenter return
        // null.
        presenter = null
    }
}
