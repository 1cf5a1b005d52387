/*
 * Connects a DanmuChannel to the VOD gate URL and forwards its login, live-state and danmu events
 * to one LiveRoomListener through two inner forwarders. connect always closes the previous channel
 * first, so each presenter keeps at most one channel. connectWithAuth ignores its parameter and
 * just connects. The danmu helpers act only when the current channel is a DanmuChannel and do
 * nothing otherwise.
 */
package live.presenter

import android.content.Context
import com.melsanor.live.entity.BeginLiveEntity
import com.melsanor.live.entity.DanmuItemEntity
import com.melsanor.live.entity.EndLiveEntity
import com.melsanor.live.entity.LiveAuthReqParam
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PauseLiveEntity
import com.melsanor.live.websocket.WebSocketClient
import app.auth.TokenRefresher
import app.channel.DanmuChannel
import app.config.EnvConfig
import app.listener.DanmuListener
import app.listener.LiveEventListener
import app.listener.LiveRoomListener
import java.lang.ref.WeakReference

/**
 * 仅用于展示弹幕
 */
class WebSocketPresenter(
        private val context: WeakReference<Context>?,
        callback: TokenRefresher.Callback?
) : BasePresenter(context, callback) {
    /**
     * Set through setListener; every forwarder calls it with ?., so events that arrive before it
     * is set are dropped.
     */
    private var listener: LiveRoomListener? = null
    private val channelCallback = ChannelEventForwarder()
    private val danmuCallback = DanmuForwarder()

    fun connect() {
        closeChannel()
        // The same gate URL goes to both the constructor and connect, and the two forwarders are
        // created once per presenter and reused by each new channel.
        channel = DanmuChannel(context?.get(), EnvConfig.getVodGateUrl(),channelCallback,danmuCallback)
        channel?.connect(EnvConfig.getVodGateUrl())
    }

    override fun release() {
        // The danmu timer first: disconnectChannel clears the channel that holds it.
        releaseDanmu()
        disconnectChannel()
    }

    override fun connectWithAuth(entity: LiveAuthReqParam) {
        connect()
    }

    fun disconnectChannel() {
        if (channel != null) {
            channel?.destroy()
            channel = null
        }
    }

    fun releaseDanmu() {
        if (channel is DanmuChannel)
            (channel as DanmuChannel?)?.danmuConnector?.release()
    }

    /**
     * Works as a seek: setPosition moves the window to position..position+40 and send emits that
     * window at once instead of waiting for the next tick; a null position restarts at 0.
     */
    fun updateDanmuPosition(position: Int?) {
        if (channel is DanmuChannel) (channel as DanmuChannel).danmuConnector?.setPosition(position)
        if (channel is DanmuChannel) (channel as DanmuChannel).danmuConnector?.send()
    }

    fun setListener(listener: LiveRoomListener) {
        this.listener = listener
    }

    fun stopDanmu() {
        if (channel is DanmuChannel)
            (channel as DanmuChannel).danmuConnector?.stop()
    }

    private inner class DanmuForwarder : DanmuListener {

        override fun onDanmus(list: List<DanmuItemEntity>?) {
            listener?.onDanmus(list)
        }
    }

    private inner class ChannelEventForwarder : LiveEventListener {

        override fun onLogin(entity: LoginReplyEntity?) {
            listener?.onLoginSuccess(entity)
        }

        /**
         * State changes, user counts and login timeouts reported by the channel are not passed on
         * to the listener.
         */
        override fun onStateChanged(state: WebSocketClient.State?) {}

        override fun onBeginLive(entity: BeginLiveEntity?) {
            listener?.onBeginLive(entity)
        }

        override fun onPauseLive(entity: PauseLiveEntity?) {
            listener?.onPauseLive(entity)
        }

        override fun onEndLive(entity: EndLiveEntity?) {
            listener?.onEndLive(entity)
        }

        override fun onUserCount(count: Int) {}

        override fun onLoginTimeout() {}

        override fun onLoginAccepted() {
            listener?.onLoginTimeout()
        }

        override fun onLoginError(errorMsg: String?) {
            listener?.onError(errorMsg)
        }

        override fun onDisconnected() {
            listener?.onReconnect()
        }
    }

}
