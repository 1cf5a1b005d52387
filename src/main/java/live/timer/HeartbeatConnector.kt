/*
 * Runs a fixed-rate heartbeat every interval seconds and declares the link dead after too many
 * unanswered beats. Each tick checks isAlive; if the check passes, the tick asks the listener to
 * send a beat and counts that beat as missed until resetMissed clears the count. When the count
 * reaches maxMissed, handleDeath zeroes it, shuts the executor down and reports onDead.
 */
package live.timer

import app.listener.LogDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class HeartbeatConnector(
        private var listener: HeartbeatListener?,
        private val interval: Long) {
    private val TAG = HeartbeatConnector::class.java.simpleName

    private val maxMissed = 3//最大未响应心跳数
    private var missedCount = 0//未响应心跳数
    private var executor: ScheduledExecutorService? = null

    fun beat(scheduler: HeartbeatConnector) {
        if (scheduler.isAlive()) scheduler.sendHeartbeat()
    }

    fun handleDeath() {
        resetMissed()
        stop()
        listener?.onDead()
        LogDispatcher.debug("onHeartbeatDeath")
    }

    fun resetMissed() {
        missedCount = 0
    }

    fun release() {
        stop()
        listener = null
    }

    fun sendHeartbeat() {
        listener?.onBeat()
        missedCount += 1
    }

    fun isAlive(): Boolean {
        // With maxMissed 3 and no replies, ticks one to three send beats and raise the count to 3;
        // the fourth tick fails this check and calls handleDeath instead of beating.
        return if (missedCount < maxMissed)
            true
        else {
            handleDeath()
            false
        }
    }

    fun start() {
        if (executor != null && !executor!!.isShutdown) {
            executor!!.shutdown()
            executor = null
        } else {
            missedCount = 0
            executor = Executors.newScheduledThreadPool(1).apply {
                scheduleAtFixedRate({ beat(this@HeartbeatConnector) }, 0, interval, TimeUnit.SECONDS)
            }
        }
    }

    fun stop() {
        if (executor != null) {
            executor!!.shutdownNow()
            executor = null
        }
    }

    interface HeartbeatListener {
        fun onDead()
        fun onBeat()
    }
}
