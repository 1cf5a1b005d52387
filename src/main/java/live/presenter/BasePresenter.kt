/*
 * Serves as the base for presenters that own a WebSocketChannel. Construction creates an
 * AuthManager bound to this Authenticator and registers the weakly held context with the
 * LifecycleManager. destroy runs the subclass's release first and then removes that registration.
 * Subclasses supply release and connectWithAuth and assign channel.
 */
package live.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.auth.AuthManager
import app.auth.Authenticator
import app.auth.TokenRefresher
import app.lifecycle.LifecycleManager
import com.melsanor.live.channel.WebSocketChannel
import com.melsanor.live.entity.LiveAuthReqParam
import java.lang.ref.WeakReference

abstract class BasePresenter(
    val contextRef: WeakReference<Context>?,
    private val callback: TokenRefresher.Callback?
) : Authenticator {
    open var channel: WebSocketChannel? = null
    private var manager: AuthManager? = null

    init {
        Handler(Looper.getMainLooper())
        manager = AuthManager(this)
        registerLifecycle()
    }

    fun registerLifecycle() {
        if (contextRef != null) {
            LifecycleManager.getInstance().register(contextRef.get())
        }
    }

    open fun destroy() {
        release()
        if (manager != null) {
            manager?.refresh()
        }
        if (contextRef != null) {
            LifecycleManager.getInstance().unregister(contextRef.get())
        }
    }

    abstract fun release()

    /**
     * Reads channel into a local once, so the destroy call uses one instance even if a subclass
     * overrides the open property, then clears the field.
     */
    fun closeChannel() {
        val webSocketChannel = channel
        webSocketChannel?.destroy()
        channel = null
    }

    abstract fun connectWithAuth(entity: LiveAuthReqParam)
}
