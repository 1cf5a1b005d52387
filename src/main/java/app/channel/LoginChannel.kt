/*
 * Runs a WebSocket login channel that reports login results and public chat to a ChannelCallback.
 * dispatchLiveEvent logs each command, then routes login replies, heartbeat replies and public
 * chat by number. A successful login starts the inherited heartbeat, and each heartbeat reply
 * resets its missed count.
 */
package app.channel

import android.content.Context
import com.melsanor.live.channel.WebSocketChannel
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PublicChatEntity
import com.melsanor.live.websocket.WebSocketClient
import app.listener.ChannelCallback
import app.listener.LogDispatcher
import app.util.JsonUtils

class LoginChannel(context: Context?, host: String?, private var listener: ChannelCallback?) :
    WebSocketChannel(context, ChannelConstants.HEARTBEAT_INTERVAL, host) {


    override fun onStateChanged(newState: WebSocketClient.State?) {

    }

    init {
        initChannel()
    }

    override fun onConnectionLost() {

    }

    fun initChannel() {

    }

    override fun destroy() {
        // Clearing the listener before super.destroy drops callbacks raised during teardown.
        listener = null
        isLoginPending = false
        super.destroy()
    }

    // heartbeat reply command
    override fun getHeartbeatCmd(): Int {
        return 200001
    }

    // login reply command
    override fun getLoginCmd(): Int {
        return 400001
    }

    fun handleLoginReply(json: String?) {
        val loginReplyEntity = JsonUtils.fromJson(json, LoginReplyEntity::class.java)
        // A missing code is a failure, as is any code other than 1. The callback is told first,
        // then the onLoginFailed hook gets the entity.
        if (null == loginReplyEntity.code || loginReplyEntity.code != 1) {
            listener?.onLoginFailed()
            onLoginFailed(loginReplyEntity)
        } else {
            listener?.onLoginSuccess(loginReplyEntity)
            heartbeat?.start()
        }
    }

    open fun onLoginFailed(entity: LoginReplyEntity?) {

    }

    fun handleKeepAlive() {
        heartbeat?.resetMissed()
    }

    fun handlePublicChat(json: String?) {
        val chatEntity = JsonUtils.fromJson(json, PublicChatEntity::class.java)
        // Chat messages that parse to null are not forwarded.
        if (null != chatEntity) {
            listener?.onPublicChat(chatEntity)
        }
    }

    override fun dispatchLiveEvent(type: Int?, json: String?) {
        // Every incoming command and payload is logged at error level, including ones that no
        // branch handles.
        LogDispatcher.error(
            "cmd=${type},json=${json}"
        )
        when (type) {
            400001 -> handleLoginReply(json) // login reply
            200001 -> handleKeepAlive() // heartbeat reply
            310002 -> handlePublicChat(json) // public chat message
        }

    }

}
