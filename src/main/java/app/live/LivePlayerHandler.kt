/*
 * Adds chat messages that arrive as Message.obj to the live player's chat list and scrolls to the
 * newest one. It uses the full screen list when the player is in full screen.
 */
package app.live

import android.app.Activity
import android.os.Handler
import android.os.Message
import com.zenvetia.skiff.course.OnlineLivePlayerActivity
import com.melsanor.live.entity.ChatMessageEntity
import java.lang.ref.WeakReference

class LivePlayerHandler( act: Activity) : Handler() {
    /**
     * Held weakly so queued messages do not keep the activity alive; once the activity is gone,
     * messages are dropped.
     */
    private var activityRef: WeakReference<Activity> = WeakReference(act)
    override fun handleMessage(msg: Message) {
        val chatMessage = msg.obj

        if (chatMessage is ChatMessageEntity) {
           val act = activityRef.get() as? OnlineLivePlayerActivity

            if (act != null && act.isFullScreen()){
                act.getFullScreenAdapter()?.addData(chatMessage)
                // The scroll target is the size minus one, which is the message just added.
                act.getFullScreenChatList()?.scrollToPosition((act.getFullScreenAdapter()?.data?.size ?: 0) - 1)
            }else {
                act?.let { OnlineLivePlayerActivity.getChatAdapterOf(it).addData(chatMessage)}
                act?.let { it.getChatList()?.scrollToPosition(OnlineLivePlayerActivity.getChatAdapterOf(it).data.size - 1) }
            }
        }
    }
}
