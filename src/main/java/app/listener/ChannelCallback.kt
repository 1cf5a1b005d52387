/*
 * Receives LoginChannel's login success or failure and each parsed public chat message.
 */
package app.listener

import com.melsanor.live.entity.LoginReplyEntity
import com.melsanor.live.entity.PublicChatEntity

interface ChannelCallback {
    fun onLoginSuccess(entity: LoginReplyEntity?)
    fun onLoginFailed()
    fun onPublicChat(entity: PublicChatEntity)
}
