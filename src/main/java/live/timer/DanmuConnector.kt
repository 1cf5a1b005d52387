/*
 * Produces time windows of danmu parameters for a DanmuSender. A single-thread scheduled executor
 * sends the current startTime..endTime window on each tick and then advances it by interval, while
 * setPosition lets another thread move the window to a playback position. send, setPosition and
 * the tick body share the instance lock, so a window is never read half-updated. After release the
 * sender is gone and send does nothing.
 */
package live.timer

import com.melsanor.live.entity.DanmuParam
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 *  说明：发送弹幕参数间隔是加1  要合起来看
 */
class DanmuConnector(private var sender: DanmuSender?, private val interval: Long = 40L) {
    private val TAG = DanmuConnector::class.java.simpleName
    private var startTime = 0
    private var endTime = 40
    private var count = 0
    private var executor: ScheduledExecutorService? = null

    fun release() {
        stop()
        sender = null
    }

    @Synchronized
    fun send() {
        sender?.onDanmuParam(DanmuParam(startTime, endTime))
    }

    @Synchronized
    fun setPosition(position: Int?) {
        // Example: position 95 gives window 95..135 and count 2; after the next tick sends that
        // window it sets count 3 and window 120..160 with interval 40.
        startTime = position ?: 0
        endTime = startTime + 1 * 40
        count = startTime / 40
    }

    fun start() {
        if (executor != null && !executor!!.isShutdown) {
            executor!!.shutdown()
            executor = null
        } else
            executor = Executors.newScheduledThreadPool(1).apply {
                // Each tick sends the current window and then advances it. With interval 40 and
                // count 0, it sends 0..40 and then sets 40..80. A seek from another thread waits
                // for the whole tick.
                scheduleAtFixedRate({
                    synchronized(this@DanmuConnector) {
                        send()
                        count += 1
                        startTime = (count * interval).toInt()
                        endTime = ((count + 1) * interval).toInt()
                    }
                }, 0, interval, TimeUnit.SECONDS)
            }
    }

    fun stop() {
        if (executor != null) {
            executor!!.shutdownNow()
            executor = null
        }
    }


    interface DanmuSender {
        fun onDanmuParam(param: DanmuParam)
    }

}
