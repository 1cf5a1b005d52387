package com.player.chat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melsanor.live.entity.ChatMessageEntity
import com.zenvetia.skiff.R

/**
 * The chat list over the full-screen player. It takes the given list itself, not a copy.
 */
class FullScreenAdapter(data: List<ChatMessageEntity>?) :
    BaseQuickAdapter<ChatMessageEntity, BaseViewHolder>(R.layout.item_chat_message, data as MutableList<ChatMessageEntity>?) {

    override fun convert(holder: BaseViewHolder, item: ChatMessageEntity) {
        holder.setText(R.id.tv_chat_name, item.nickName)
        holder.setText(R.id.tv_chat_content, item.content)
    }
}
