/*
 * Live-room event channel built on WebSocketChannel. It supplies login command 100001 and
 * heartbeat command 200001. dispatchLiveEvent parses each incoming payload into the entity type
 * its cmd selects and forwards it to the LiveEventListener. A login reply with code 1 reports
 * onLogin and starts the heartbeat, while any other code reports onLoginError. Heartbeat replies
 * reset the heartbeat's missed count and report the user count. destroy clears the listener before
 * the base teardown, so events still arriving produce no callbacks.
 */
package com.melsanor.live.channel

import android.content.Context
import app.channel.ChannelConstants
import app.channel.ReconnectHandler
import app.listener.LiveEventListener
import app.listener.LogDispatcher
import app.util.JsonUtils
import com.melsanor.live.entity.BeginLiveEntity
import com.melsanor.live.entity.EndLiveEntity
import com.melsanor.live.entity.HeartBeatReplyEntity
import com.melsanor.live.entity.KickNotifyEntity
import com.melsanor.live.entity.KickReasonEnum
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PauseLiveEntity
import com.melsanor.live.websocket.WebSocketClient

/**
 * 直播房间事件 通道
 */
class LiveWsChannel(context: Context?, host: String?, listener: LiveEventListener?) : WebSocketChannel(context, ChannelConstants.HEARTBEAT_INTERVAL, host) {
    var retryCount = 0
    private val loginTimeoutMessageId = 100
    val maxLoginRetries: Long = 2L
    /**
     * Built on first access. In this class only removeLoginCheck touches it, removing messages
     * with loginTimeoutMessageId.
     */
    private val mLoginCheckHandler: ReconnectHandler by lazy { ReconnectHandler(this) }
    var listener: LiveEventListener?

    private fun init() {}

    override fun destroy() {
        // Cleared first so that messages already posted to the main thread find no listener while
        // the socket is closing.
        listener = null
        removeLoginCheck()
        isLoginPending = false
        super.destroy()
    }


    /**
     * Invoked by the base class's reconnect scheduler once its retries run out.
     */
    override fun onConnectionLost() {
        listener?.onDisconnected()
    }

    private fun onLoginFailed(entity: LoginReplyEntity?) {
        // A null entity also takes this branch, because null is not equal to 1, so onLoginError
        // receives a null description.
        if (entity?.code != 1) {
            listener?.onLoginError(entity?.desc)
        }
    }

    private fun handleBeginLive(payload: String?) {
        val beginLiveEntity =
                JsonUtils.fromJson(payload, BeginLiveEntity::class.java)
        listener?.onBeginLive(beginLiveEntity)
    }

    private fun handleEndLive(payload: String?) {
        val entity = JsonUtils.fromJson(payload, EndLiveEntity::class.java)
        listener?.onEndLive(entity)
    }

    /**
     * Kick notices are only logged through the ADMIN_KICK value lookup on the entity code; no
     * listener callback fires.
     */
    private fun handleKickNotify(payload: String?) {
        val entity =
                JsonUtils.fromJson(payload, KickNotifyEntity::class.java)
        LogDispatcher.debug(
                KickReasonEnum.ADMIN_KICK.getValue(entity.code)
        )
    }

    /**
     * Outcome depends on the reply code. For example, code 1 calls onLogin and starts the
     * heartbeat, while code 0 calls onLoginError with desc and leaves the heartbeat stopped.
     */
    private fun handleLoginReply(payload: String?) {
        isLoginPending = true
        setLoginState(false)
        val loginReplyEntity =
                JsonUtils.fromJson(payload, LoginReplyEntity::class.java)
        if (loginReplyEntity.code != 1) {
            setLoginState(true)
            onLoginFailed(loginReplyEntity)
            return
        }
        listener?.onLogin(loginReplyEntity)
        heartbeat?.start()
    }


    /**
     * Handles cmd 100002. With code 1 it calls onLoginAccepted and stops the heartbeat; any other
     * code, or a null entity, only resets the pending flag.
     */
    private fun handleLoginAck(payload: String?) {
        isLoginPending = false
        setLoginState(true)
        val entity = JsonUtils.fromJson(payload, LoginReplyEntity::class.java)
        if (entity?.code == 1) {
            //result ack
            listener?.onLoginAccepted()
            heartbeat?.stop()
        }
    }


    private fun handlePauseLive(payload: String?) {
        val entity =
                JsonUtils.fromJson(payload, PauseLiveEntity::class.java)
        listener?.onPauseLive(entity)
    }

    private fun handleHeartBeatReply(payload: String?) {
        val entity =
                JsonUtils.fromJson(payload, HeartBeatReplyEntity::class.java)
        // Tells the heartbeat that a reply arrived before the user count is forwarded.
        heartbeat?.resetMissed()
        listener?.onUserCount(entity.userCount)
    }

    fun removeLoginCheck() {
        mLoginCheckHandler.removeMessages(loginTimeoutMessageId)
    }


    /**
     * The base connect closes any old client and queues the new connect; the pending flag is then
     * cleared for the fresh session.
     */
    override fun connect(host: String?) {
        super.connect(host)
        isLoginPending = false
        setLoginState(true)
    }

    override fun onStateChanged(state: WebSocketClient.State?) {
        listener?.onStateChanged(state)

    }

    /**
     * Same value that dispatchLiveEvent routes to handleLoginReply, so the server's reply to login
     * comes back under the same cmd.
     */
    public override fun getLoginCmd(): Int {
        return 100001
    }

    public override fun getHeartbeatCmd(): Int {
        return 200001
    }

    /**
     * Runs on the main thread, because the base class posts handleMessage through mainHandler.
     * Cmds not listed here are ignored.
     */
    override fun dispatchLiveEvent(cmd: Int?, payload: String?) {
        LogDispatcher.error("dispatchLiveEvent cmd=$cmd,json=$payload")
        when (cmd) {
            100001 -> {
                handleLoginReply(payload)
            }
            100002 -> {
                handleLoginAck(payload)
            }
            200001 -> {
                handleHeartBeatReply(payload)
            }

            110000 -> {
                handleBeginLive(payload)
            }
            110001 -> {
                handlePauseLive(payload)
            }

            210003 -> {
                handleKickNotify(payload)
            }

            110002 -> {
                handleEndLive(payload)
            }


            else                                 -> {
            }
        }
    }

    init {
        // Runs after the base constructor, which has already registered the network receiver and
        // created the reconnect scheduler, so those exist before the listener is set.
        this.listener = listener
        init()

    }

}
