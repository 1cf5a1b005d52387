/*
 * Receives DanmuChannel's events: state changes, lost connections, login success, errors in
 * code:desc form, accepted re-logins and user counts from heartbeats. It also declares a login
 * timeout and begin, end and pause live events.
 */
package app.listener

import com.melsanor.live.entity.BeginLiveEntity
import com.melsanor.live.entity.EndLiveEntity
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PauseLiveEntity
import com.melsanor.live.websocket.WebSocketClient

interface LiveEventListener {
    fun onStateChanged(newState: WebSocketClient.State?)

    fun onUserCount(userCount: Int)

    fun onLogin(entity: LoginReplyEntity?)

    fun onLoginTimeout()

    fun onDisconnected()

    fun onLoginError(msg: String?)

    fun onLoginAccepted()

    fun onBeginLive(beginLiveEntity: BeginLiveEntity?)

    fun onEndLive(liveEntity: EndLiveEntity?)

    fun onPauseLive(pauseLiveEntity: PauseLiveEntity?)
}
