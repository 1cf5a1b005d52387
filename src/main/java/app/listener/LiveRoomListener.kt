/*
 * Callbacks for a live room: login success or timeout, reconnects, error text, public chat, live
 * begin, end and pause, and danmu batches. Every entity and list parameter is nullable, so
 * implementations must handle null.
 */
package app.listener

import com.melsanor.live.entity.BeginLiveEntity
import com.melsanor.live.entity.DanmuItemEntity
import com.melsanor.live.entity.EndLiveEntity
import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PauseLiveEntity
import com.melsanor.live.entity.PublicChatEntity

interface LiveRoomListener {
    fun onLoginSuccess(entity: LoginReplyEntity?)
    fun onReconnect()
    fun onLoginTimeout()
    fun onError(msg: String?)
    fun onPublicChat(entity: PublicChatEntity?)
    fun onBeginLive(entity: BeginLiveEntity?)
    fun onEndLive(entity: EndLiveEntity?)
    fun onPauseLive(pauseLiveEntity: PauseLiveEntity?)
    fun onDanmus(danmus: List<DanmuItemEntity>?)
}
