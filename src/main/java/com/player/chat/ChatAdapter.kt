package com.player.chat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melsanor.live.entity.ChatMessageEntity
import com.zenvetia.skiff.R

/**
 * The chat list under the player: one row per public chat or replayed danmu.
 */
class ChatAdapter(data: MutableList<ChatMessageEntity>?) :
    BaseQuickAdapter<ChatMessageEntity, BaseViewHolder>(R.layout.item_chat_message, data) {

    override fun convert(holder: BaseViewHolder, item: ChatMessageEntity) {
        holder.setText(R.id.tv_chat_name, item.nickName)
        holder.setText(R.id.tv_chat_content, item.content)
    }
}
