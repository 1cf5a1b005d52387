/*
 * Drives a live room over two socket connections. The main gate channel carries login, live-state
 * events and outgoing requests. A separate chat channel is opened only after the main channel
 * reports a login reply. Most main-channel events go straight to the registered room listener.
 * Login acceptance, state changes and online counts are instead posted as numbered messages to a
 * handler. Events arriving before setLiveRoomListener are skipped by the null-safe calls, and
 * release closes both channels.
 */
package com.melsanor.live.presenter

import android.content.Context
import android.os.Message
import app.auth.TokenRefresher
import app.channel.LoginChannel
import app.config.EnvConfig
import app.listener.ChannelCallback
import app.listener.LiveEventListener
import app.listener.LiveRoomListener
import app.listener.LogDispatcher
import live.presenter.BasePresenter
import live.presenter.LiveMessageHandler
import app.util.JsonUtils
import com.melsanor.live.channel.LiveWsChannel
import com.melsanor.live.entity.BaseRequestEntity
import com.melsanor.live.entity.BeginLiveEntity
import com.melsanor.live.entity.EndLiveEntity
import com.melsanor.live.entity.LiveAuthReqParam
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PauseLiveEntity
import com.melsanor.live.entity.PublicChatEntity
import com.melsanor.live.entity.PublicChatRequest
import com.melsanor.live.entity.RoomInfoEntity
import com.melsanor.live.websocket.WebSocketClient
import java.lang.ref.WeakReference

class LivePresenter(contextRef: WeakReference<Context>?, callback: TokenRefresher.Callback?) :
    BasePresenter(contextRef, callback) {

    private var chatChannel: LoginChannel? = null
    private var view: LiveRoomListener? = null
    /**
     * The handler is created on first use, the first time an event needs posting.
     */
    private val handler: LiveMessageHandler by lazy {
        LiveMessageHandler(this)
    }

    /**
     * stopChat clears its reference, so a second release finds no chat channel to destroy.
     */
    override fun release() {
        closeChannel()
        stopChat()
    }

    override fun connectWithAuth(param: LiveAuthReqParam) {
        connectWebSocket()
    }

    /**
     * The earlier channel is closed first, so a reconnect replaces it rather than adding a second
     * gate socket.
     */
    fun connectWebSocket() {
        closeChannel()
        channel = LiveWsChannel(contextRef?.get(), EnvConfig.getGateUrl(), wsListener)
        channel?.connect(EnvConfig.getGateUrl())
    }

    private val wsListener = object : LiveEventListener {

        override fun onLoginAccepted() {
            // This is posted to the handler under code 19 with a placeholder object instead of
            // calling the view directly.
            sendHandlerMessage(19, Any())
        }

        override fun onLoginError(message: String?) {
            view?.onError(message)
        }

        override fun onLoginTimeout() {
        }

        override fun onDisconnected() {
            //提示断开连接
            view?.onReconnect()
        }

        override fun onLogin(replyEntity: LoginReplyEntity?) {
            // Chat starts before the view is told of success, so the chat connection is already
            // opening when the listener reacts.
            startChat(replyEntity?.roomInfo)
            view?.onLoginSuccess(replyEntity)
        }

        override fun onPauseLive(pauseLiveEntity: PauseLiveEntity?) {
            view?.onPauseLive(pauseLiveEntity)
        }

        override fun onEndLive(endLiveEntity: EndLiveEntity?) {
            view?.onEndLive(endLiveEntity)
        }

        override fun onBeginLive(entity: BeginLiveEntity?) {
            view?.onBeginLive(entity)
        }

        override fun onStateChanged(state: WebSocketClient.State?) {
            // A null state is not forwarded; otherwise the state object goes to the handler as
            // code 1.
            state?.run {
                sendHandlerMessage(1, this)
            }
        }

        override fun onUserCount(count: Int) {
            // The count travels in arg1 as a plain int under code 8, with no obj attached.
            handler.sendMessage(Message.obtain().apply {
                // 在线人数
                what = 8
                arg1 = count
            })
        }
    }

    /**
     * Chat login results are only logged; of these events, only public chat messages reach the
     * view.
     */
    private val chatListener = object : ChannelCallback {
        override fun onLoginSuccess(entity: LoginReplyEntity?) {
            LogDispatcher.debug("弹幕登录成功")
        }

        override fun onLoginFailed() {
            LogDispatcher.debug("弹幕登录失败")
        }

        override fun onPublicChat(entity: PublicChatEntity) {
            view?.onPublicChat(entity)
        }
    }

    private fun sendHandlerMessage(what: Int, obj: Any?) {
        // The message is bound to the handler as its target and carries obj unchanged.
        handler.sendMessage(Message.obtain(handler, what, obj))
    }

    /**
     * 开始获取弹幕
     */
    private fun startChat(
        roomInfo: RoomInfoEntity?
    ) {
        // Any existing chat channel is destroyed first, so a repeated login reply does not leave
        // an older chat connection running.
        stopChat()
        chatChannel = LoginChannel(
            contextRef?.get(),
            EnvConfig.getDanmuGateUrl(), chatListener
        )
        chatChannel?.connect(EnvConfig.getDanmuGateUrl())
    }

    /**
     * 停止弹幕连接
     */
    fun stopChat() {
        chatChannel?.destroy()
        chatChannel = null
    }

    fun sendPublicChat(content: String?) {
        val publicChatRequest = PublicChatRequest(content)

        // Chat is sent through the main gate channel, not chatChannel, as request code 300002
        // wrapping the JSON of the payload; nothing is sent while channel is null.
        val entity = BaseRequestEntity(300002, JsonUtils.toJson(publicChatRequest))
        channel?.sendRequest(entity)
    }

    fun setLiveRoomListener(listener: LiveRoomListener?) {
        view = listener
    }

    fun viewOf(): LiveRoomListener? = view
}
