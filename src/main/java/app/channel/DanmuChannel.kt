/*
 * Runs a WebSocket channel that logs in, keeps a heartbeat and receives danmu batches for a
 * LiveEventListener and a DanmuListener. dispatchLiveEvent routes each incoming message by command
 * number to a handler for that reply type. A successful login reply starts both the inherited
 * heartbeat and the DanmuConnector. The connector then calls back onDanmuParam to send danmu
 * requests over this channel.
 */
package app.channel

import android.content.Context
import android.util.Log
import com.melsanor.live.channel.WebSocketChannel
import com.melsanor.live.entity.BaseRequestEntity
import com.melsanor.live.entity.DanmuParam
import com.melsanor.live.entity.DanmuReplyEntity
import com.melsanor.live.entity.HeartBeatReplyEntity
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.websocket.WebSocketClient
import app.listener.DanmuListener
import app.listener.LiveEventListener
import app.listener.LogDispatcher
import app.util.JsonUtils
import live.timer.DanmuConnector

class DanmuChannel(context: Context?, host: String?, private var listener: LiveEventListener?, val danmuListener: DanmuListener?) :
    WebSocketChannel(context, ChannelConstants.HEARTBEAT_INTERVAL, host), DanmuConnector.DanmuSender {
    override fun onStateChanged(newState: WebSocketClient.State?) {
        listener?.onStateChanged(newState)
    }

    override fun onConnectionLost() {
        listener?.onDisconnected()
    }

    var danmuConnector: DanmuConnector? = null

    init {
        // The connector gets this channel as its DanmuSender, so its requests come back through
        // onDanmuParam.
        danmuConnector = DanmuConnector(this)
    }

    override fun destroy() {
        // Clearing the listener first drops any callbacks raised while the base class tears down;
        // the connector is released before super.destroy.
        listener = null
        isLoginPending = false
        danmuConnector?.release()
        super.destroy()
    }

    // heartbeat reply command
    override fun getHeartbeatCmd(): Int {
        return 700001
    }

    // login reply command
    override fun getLoginCmd(): Int {
        return 600001
    }

    fun reportLoginError(entity: LoginReplyEntity?) {
        // Builds code:desc, e.g. code 2 and desc "expired" give "2:expired"; a null entity gives
        // "null:null".
        listener?.onLoginError(entity?.code.toString() + ':' + entity?.desc)
    }

    fun handleLoginReply(json: String?) {
        LogDispatcher.error(
            "onLiveLoginReply=${json}"
        )
        val tag=DanmuChannel::class.java.simpleName
        Log.e(tag,"onLiveLoginReply=${json}")
        isLoginPending = true
        setLoginState(false)
        val entity = JsonUtils.fromJson(json, LoginReplyEntity::class.java)
        // Only code 1 counts as success; any other code marks the login state and reports
        // code:desc as an error.
        if (entity.code == 1) {
            listener?.onLogin(entity)
            heartbeat?.start()
            danmuConnector?.start()
        } else {
            setLoginState(true)
            reportLoginError(entity)
        }
    }

    fun handleReLogin(json: String?) {
        isLoginPending = false
        setLoginState(true)
        val entity = JsonUtils.fromJson(json, LoginReplyEntity::class.java)
        // An accepted re-login stops the heartbeat; any other reply only leaves the pending flag
        // cleared.
        val isAccepted=entity!=null && entity?.code ==1
        if (isAccepted) {
            listener?.onLoginAccepted()
            heartbeat?.stop()
        }
    }

    fun handleHeartbeatReply(json: String?) {
        val entity = JsonUtils.fromJson(json, HeartBeatReplyEntity::class.java)
        // Each heartbeat reply resets the missed count before the user count is forwarded.
        heartbeat?.resetMissed()
        listener?.onUserCount(entity.userCount)
    }

    fun handleDanmuReply(json: String?) {
        val entity = JsonUtils.fromJson(json, DanmuReplyEntity::class.java)
        // Null or empty batches are dropped, so the listener only sees lists with at least one
        // item.
        if (entity != null && entity.danmus != null && !entity.danmus.isEmpty()) {
            danmuListener?.onDanmus(entity.danmus)
        }
    }

    override fun onDanmuParam(param: DanmuParam) {
        // Requests go out under command 600003, the same number dispatchLiveEvent uses to route
        // danmu replies.
        sendRequest(BaseRequestEntity(600003, JsonUtils.toJson(param)))
    }

    override fun dispatchLiveEvent(type: Int?, json: String?) {
        // A null type or an unknown type matches no branch and is ignored.
        when (type) {
            600001 -> handleLoginReply(json) // login reply
            700001 -> handleHeartbeatReply(json) // heartbeat reply
            600003 -> handleDanmuReply(json) // danmu reply
            600002 -> handleReLogin(json)
        }
    }
}
