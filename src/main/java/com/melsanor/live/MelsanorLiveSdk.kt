/*
 * Singleton facade over one LiveAuth controller. It stores the token in EnvConfig and starts
 * authentication. It then routes chat, event-listener and danmu calls to whichever presenter the
 * controller currently returns, and checks whether that is a LivePresenter or a
 * WebSocketPresenter. The logEnabled flag only affects loggers added after it is set.
 */
package com.melsanor.live

import android.content.Context
import app.live.auth.LiveAuth
import app.live.auth.LiveAuthController
import app.auth.TokenRefresher
import app.config.EnvConfig
import app.listener.LiveRoomListener
import app.listener.LogDispatcher
import app.listener.Logger
import live.presenter.BasePresenter
import live.presenter.WebSocketPresenter
import com.melsanor.live.entity.LiveAuthReqParam
import com.melsanor.live.presenter.LivePresenter
import kotlin.LazyThreadSafetyMode

/**
 * SDK 门面类
 */
class MelsanorLiveSdk {
    private var liveAuth: LiveAuth? = LiveAuthController()
    private var logEnabled = true


    companion object {
        /**
         * SYNCHRONIZED lazy: the first getInstance call builds the instance under a lock, and
         * every later call returns that same object.
         */
        private val instance: Lazy<MelsanorLiveSdk> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MelsanorLiveSdk()
        }

        fun getInstance(): MelsanorLiveSdk {
            return instance.value
        }
    }

    /**
     * 是否开启日志
     *
     * @param enable 是否显示log日志
     */
    fun setLogEnabled(enable: Boolean) {
        logEnabled = enable
    }

    /**
     * When logging is disabled, the logger is dropped, not queued. Calling setLogEnabled(true)
     * later does not register it, and disabling does not remove loggers already added.
     */
    fun addLogger(logger: Logger) {
        if (logEnabled) LogDispatcher.addLogger(logger)
    }

    fun init(context: Context?, useLivePresenter: Boolean?, token: String?, params: LiveAuthReqParam?, callback: TokenRefresher.Callback?) {
        // Written before startAuth because WebSocketChannel.sendLogin reads EnvConfig.token to
        // build the login packet.
        EnvConfig.token = token
        // useLivePresenter must not be null: the !! throws NullPointerException whenever a presenter
        // exists.
        liveAuth?.startAuth(context, useLivePresenter!!, params, callback)
    }


    fun release() {
        // Delegates teardown to the controller; this singleton keeps the same controller object
        // afterwards.
        liveAuth?.release()
    }

    fun getLivePresenter(): BasePresenter? {
        return liveAuth?.getPresenter()
    }

    /**
     * The current presenter must be a LivePresenter; a null or WebSocketPresenter makes this cast throw.
     */
    fun sendPublicChat(content: String?) {
        (getLivePresenter() as LivePresenter).sendPublicChat(content)
    }

    fun setEventListener(listener: LiveRoomListener) {
        // With a null presenter, or one of another type, the listener is silently not set.
        getLivePresenter()?.run {
            when (this) {
                is LivePresenter -> setLiveRoomListener(listener)
                is WebSocketPresenter -> {
                    setListener(listener)
                }
            }
        }
    }


    fun seekTo(position: Int) {
        // Has an effect only when the current presenter is a WebSocketPresenter; otherwise it does
        // nothing.
        getLivePresenter()?.run {
            if (this is WebSocketPresenter) {
                this.updateDanmuPosition(position)
            }
        }
    }

    fun stopDanmu() {
        getLivePresenter()?.run {
            if (this is WebSocketPresenter) {
                this.stopDanmu()
            }
        }
    }
}
