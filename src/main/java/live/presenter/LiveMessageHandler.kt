/*
 * Routes messages handled on the main looper to the LivePresenter's view: what 2 carries a begin
 * entity, 3 an end entity and 4 a pause entity. Each payload is cast with as?, so a payload of the
 * wrong type reaches the view as null. The presenter is held weakly, so once it has been collected
 * these messages do nothing.
 */
package live.presenter

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.listener.LogDispatcher
import com.melsanor.live.entity.BeginLiveEntity
import com.melsanor.live.entity.EndLiveEntity
import com.melsanor.live.entity.PauseLiveEntity
import com.melsanor.live.presenter.LivePresenter
import com.melsanor.live.websocket.WebSocketClient
import java.lang.ref.WeakReference

/*
    公有消息处理者
 */
class LiveMessageHandler(presenter: LivePresenter) : Handler(Looper.getMainLooper()) {
    val presenterRef: WeakReference<LivePresenter> = WeakReference(presenter)

    override fun handleMessage(message: Message) {
        val presenter = presenterRef.get()
        val obj = message.obj
        when (message.what) {
            // what 1 carries a WebSocketClient.State whose name is only logged; every branch then
            // returns without further action.
            1 -> (obj as? WebSocketClient.State).also { LogDispatcher.debug(it?.name) }?.also {
                    when (it) {
                        WebSocketClient.State.CLOSED -> return
                        WebSocketClient.State.FAIL -> return
                        else -> return
                    }
            }
            2 -> presenter?.viewOf()?.onBeginLive(obj as? BeginLiveEntity)
            3 -> presenter?.viewOf()?.onEndLive(obj as? EndLiveEntity)
            4 -> presenter?.viewOf()?.onPauseLive(obj as? PauseLiveEntity)
        }
    }
}
