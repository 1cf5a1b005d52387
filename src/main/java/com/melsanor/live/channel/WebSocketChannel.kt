/*
 * Abstract WebSocket channel that owns a WebSocketClient, a single-thread executor, a heartbeat, a
 * reconnect scheduler and a network-change receiver. Connect, close, send and state-change work is
 * queued on the executor, so socket operations run one at a time in submission order. Incoming
 * text goes from the executor to the main thread before it is parsed into BaseResponseEntity and
 * passed to dispatchLiveEvent. A CONNECTED state resets the reconnect scheduler and sends login.
 * CLOSED or FAIL with the network up stops the heartbeat and schedules a reconnect. destroy is
 * terminal: the executor is discarded, so later sends and state changes are dropped.
 */
package com.melsanor.live.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import app.config.EnvConfig
import app.listener.LogDispatcher
import live.timer.HeartbeatConnector
import live.timer.ReconnectScheduler
import app.util.JsonUtils
import com.melsanor.live.entity.BaseRequestEntity
import com.melsanor.live.entity.BaseResponseEntity
import com.melsanor.live.entity.PayLoadEntity
import com.melsanor.live.utils.NetworkUtils
import com.melsanor.live.websocket.WebSocketClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class WebSocketChannel internal constructor(context: Context?, heartbeatInterval: Long, host: String?) :
    WebSocketClient.Listener, HeartbeatConnector.HeartbeatListener {
    val tag: String = WebSocketChannel::class.java.simpleName
    var isLoginPending = false
    /**
     * Bound to the main looper; handleMessage and therefore every subclass dispatch run there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    protected var context: Context?
    private var executor: ExecutorService? =
        Executors.newSingleThreadExecutor()
    var client: WebSocketClient? = null
    var isDestroyed = false
    var host: String?
    val heartbeat: HeartbeatConnector?
    var state: WebSocketClient.State = WebSocketClient.State.CLOSED
    var reconnectScheduler: ReconnectScheduler? = null
    var receiver: NetWorkReceiver? = null

    protected abstract fun getLoginCmd(): Int
    protected abstract fun getHeartbeatCmd(): Int
    protected abstract fun dispatchLiveEvent(cmd: Int?, payload: String?)
    protected abstract fun onConnectionLost()
    protected abstract fun onStateChanged(state: WebSocketClient.State?)

    /**
     * Runs on the executor. Example: CONNECTED resets the scheduler and sends login, and
     * canReconnect is then false. FAIL with the network up and not destroyed stops the heartbeat
     * and schedules a reconnect.
     */
    fun notifyStateChanged(state: WebSocketClient.State?) {
        if (state == WebSocketClient.State.CONNECTED) {
            reconnectScheduler?.reset()
            sendLogin()
        }

        onStateChanged(state)

        if (canReconnect()) {
            heartbeat?.stop()
            reconnectScheduler?.schedule()
        }
    }

    /**
     * 注册网络接收器
     */
    private fun registerNetworkReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.melsanor.live.RECEIVED_NETWORK_CHANGE")
        receiver = NetWorkReceiver()
        // With a null context the receiver object is created but never registered; destroy's
        // unregister call is skipped in that case too.
        context?.registerReceiver(receiver, filter)
    }

    inner class NetWorkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onNetworkChanged(intent)
        }
    }

    open fun destroy() {
        // Set first so that canReconnect returns false for any callbacks or scheduled reconnects
        // that fire during teardown.
        isDestroyed = true
        disconnect()
        if (null != receiver) {
            context?.unregisterReceiver(receiver)
        }
        context = null
        reconnectScheduler?.reset()
        heartbeat?.release()
        shutdownExecutor()
    }


    private fun onNetworkChanged(intent: Intent) {
        // A missing extra defaults to true, so a broadcast without it is treated as network
        // available.
        val isNetworkEnabled = intent.getBooleanExtra("available", true)
        if (!isNetworkEnabled) {
            return
        }
        if (canReconnect()) {
            reconnectScheduler?.schedule()
        }
    }

    fun isConnected(): Boolean {
        return null != client && client!!.isConnected
    }

    fun isShutdown(): Boolean {
        // True after destroy because the executor is then null.
        return null == executor || executor!!.isShutdown || executor!!.isTerminated
    }

    /**
     * Packets are dropped, not buffered, when the channel is shut down or the socket is not
     * connected at call time.
     */
    fun sendRequest(packet: BaseRequestEntity?) {
        if (isShutdown()) {
            return
        }
        if (!isConnected()) {
            return
        }
        try {
            // execute throws RejectedExecutionException if the executor shuts down between the
            // check and this call.
            executor?.execute { sendPacket(packet) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendPacket(packet: BaseRequestEntity?) {
        val payload = JsonUtils.toJson(packet)
        client?.send(payload)
    }

    /**
     * The token comes from EnvConfig, which MelsanorLiveSdk.init sets. The login packet goes
     * through sendRequest, so it is sent only while the socket reports connected.
     */
    protected fun sendLogin() {
        val entity = PayLoadEntity(token = EnvConfig.token)
        val login = BaseRequestEntity(getLoginCmd(), JsonUtils.toJson(entity))
        sendRequest(login)
    }

    /**
     * Example: network up, state FAIL, scheduler present and not destroyed gives true; the same
     * with state CONNECTED gives false.
     */
    open fun canReconnect(): Boolean {
        return NetworkUtils.isNetworkAvailable() && (state == WebSocketClient.State.CLOSED || state == WebSocketClient.State.FAIL) && null != reconnectScheduler && !isDestroyed
    }

    private fun shutdownExecutor() {
        if (null != executor) {
            if (!executor!!.isShutdown) {
                // Lets the close queued by disconnect() run; shutdownNow would drop it.
                executor!!.shutdown()
            }
            executor = null
        }
    }

    override fun onSocketStateChanged(socketStateEnum: WebSocketClient.State?) {
        // Stored before the executor check so canReconnect sees the new state even when
        // notification is skipped.
        state = socketStateEnum ?: WebSocketClient.State.IDLE
        LogDispatcher.debug("state: $socketStateEnum")
        if (isShutdown()) {
            return
        }

        try {
            executor?.execute { notifyStateChanged(socketStateEnum) }
        } catch (e: Exception) {
            LogDispatcher.error(e.message)
        }
    }


    /**
     * Only logs; reconnecting is driven by socket state changes and network broadcasts, not by
     * this callback.
     */
    override fun onDead() {
        LogDispatcher.debug("心跳断开")
    }

    override fun onTextMessage(text: String?) {
        if (isShutdown()) {
            return
        }

        try {
            executor?.execute { postMessage(text) }
        } catch (e: Exception) {
            LogDispatcher.error(e.message)
        }
    }

    override fun onBeat() {
        // Heartbeat packet with an empty JSON object as its body, sent through sendRequest, so it
        // is skipped while disconnected.
        val beat = BaseRequestEntity(getHeartbeatCmd(), "{}")
        sendRequest(beat)
    }

    init {
        this.context = context
        this.host = host
        heartbeat = HeartbeatConnector(this, heartbeatInterval)
        registerNetworkReceiver()
        reconnectScheduler = object : ReconnectScheduler() {
            // Checks canReconnect again when it fires, because the state or the destroyed flag may
            // have changed since scheduling; it uses the current host field.
            override fun reconnect() {
                if (canReconnect()) {
                    connect(this@WebSocketChannel.host)
                }
            }

            override fun onRetriesExhausted() {
                onConnectionLost()
                LogDispatcher.debug("WebSocket自动重连失败")
            }
        }
    }

    private fun postMessage(text: String?) {
        mainHandler.post { handleMessage(text) }
    }


    /**
     * A null or empty host throws. Otherwise the close is queued before the connect on the same
     * executor, so the old client is closed before a new one is created.
     */
    open fun connect(host: String?) {
        if (TextUtils.isEmpty(host)) {
            throw NullPointerException("should setHost() before connect")
        } else {
            disconnect()
            executor?.execute { connectOnExecutor(host) }
        }
    }

    private fun connectOnExecutor(host: String?) {
        // A new client per connection, with this channel as its listener.
        client = WebSocketClient(this)
        client!!.connect(host)
    }

    fun disconnect() {
        if (isShutdown()) {
            return
        }
        try {
            executor?.execute { closeOnExecutor() }
        } catch (e: Exception) {
            Log.e(tag, e.message ?: "")
        }
    }

    private fun closeOnExecutor() {
        if (null != client) {
            client!!.close()
            client = null
        }
    }

    fun setLoginState(state: Boolean) {}

    /**
     * Parse errors are logged and swallowed, and a null response is ignored, so a malformed
     * message never reaches dispatchLiveEvent.
     */
    protected fun handleMessage(text: String?) {
        try {
            val response: BaseResponseEntity? = JsonUtils.fromJson(text, BaseResponseEntity::class.java)
            if (null != response) {
                dispatchLiveEvent(response.getCmd(), response.getPayload())
            }
        } catch (e: Exception) {
            LogDispatcher.error(e.message)
        }
    }


}
