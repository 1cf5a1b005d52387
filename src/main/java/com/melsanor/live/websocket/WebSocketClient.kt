/*
 * Passes the socket's callbacks through report and the released flag before they reach the
 * listener. connect opens the socket, send writes to it while a reference exists, and close marks
 * the client released, records CLOSED and drops the reference. The fields are volatile because
 * OkHttp calls the listener methods on its own threads while connect, send and close run on the
 * caller's thread.
 */
package com.melsanor.live.websocket

import com.melsanor.live.http.OkHttpManager
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One OkHttp WebSocket on OkHttpManager's client. A client is used for one connection: after
 * close() it reports nothing more, so a late close of an old socket cannot reach the channel.
 */
class WebSocketClient(private val listener: Listener) {

    enum class State {
        IDLE, CONNECTED, CLOSED, FAIL
    }

    interface Listener {
        fun onSocketStateChanged(state: State?)

        fun onTextMessage(text: String?)
    }

    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    private var released = false

    @Volatile
    private var state = State.IDLE

    val isConnected: Boolean
        get() = state == State.CONNECTED

    fun connect(url: String?) {
        // A null url throws a NullPointerException before any request is built.
        val request = Request.Builder().url(url!!).build()
        webSocket = OkHttpManager.getInstance().getClient().newWebSocket(request, socketListener)
    }

    fun send(text: String) {
        // Before connect or after close the reference is null and the text is silently dropped.
        webSocket?.send(text)
    }

    fun close() {
        // Set before the socket is closed, so the onClosed that follows is ignored.
        released = true
        state = State.CLOSED
        webSocket?.close(1000, null)
        webSocket = null
    }

    private fun report(newState: State) {
        // Keeps state at CLOSED after close(), since every later callback returns here.
        if (released) return
        state = newState
        listener.onSocketStateChanged(newState)
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            report(State.CONNECTED)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!released) listener.onTextMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close so that onClosed follows.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            report(State.CLOSED)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            report(State.FAIL)
        }
    }
}
