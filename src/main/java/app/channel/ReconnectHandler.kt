/*
 * Handles login-check messages for a LiveWsChannel. Once login is pending, it clears the check;
 * otherwise it reconnects to the gate URL until maxLoginRetries is reached, then disconnects and
 * reports a timeout.
 */
package app.channel

import android.os.Handler
import android.os.Message
import com.melsanor.live.channel.LiveWsChannel
import app.config.EnvConfig
import app.listener.LogDispatcher
import java.lang.ref.WeakReference

class ReconnectHandler(liveWsChannel: LiveWsChannel) : Handler() {
    /**
     * The channel is held weakly so queued messages do not keep it alive; if it is gone, a message
     * does nothing.
     */
    private val channelRef: WeakReference<LiveWsChannel> = WeakReference(liveWsChannel)

    override fun handleMessage(msg: Message) {
        val channel= channelRef.get()
        if (channel != null && channel.isLoginPending) {
            channel.retryCount = 0
            channel.removeLoginCheck()
            return
        }
        // If maxLoginRetries is 30, counts 0 to 29 reconnect; the next message reports a
        // timeout.
        val isRetry =
            channel != null && channel.retryCount < channel.maxLoginRetries
        if (isRetry) {
            channel!!.connect(EnvConfig.getGateUrl())
            channel.retryCount = channel.retryCount+1
            LogDispatcher.debug("登录超时重试，第" + channel.retryCount + "次")
            return
        }
        // The timeout path runs only when a listener is set.
        if (channel != null && channel.listener != null) {
            channel.disconnect()
            channel.listener?.onLoginTimeout()
        }
    }
}
