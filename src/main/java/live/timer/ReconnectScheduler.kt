/*
 * Schedules reconnect attempts for a subclass within a budget of maxRetries. Each schedule call
 * cancels any pending attempt and queues a single retry on a fresh executor after nextDelay; retry
 * spends one unit of the budget and calls reconnect. Once the budget is spent, the next schedule
 * call reports onRetriesExhausted and restores the budget.
 */
package live.timer

import app.listener.LogDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 重连定时器
 */
abstract class ReconnectScheduler {
    private val baseDelay = 1 * 1000L // 重连基本间隔
    private val maxRetries = 10//总重试次数
    private var remainingRetries = maxRetries//剩余重试次数

    private var executor: ScheduledExecutorService? = null
    private var future: ScheduledFuture<*>? = null

    fun retry(scheduler: ReconnectScheduler) {
        if (executor == null || executor?.isShutdown == true) return
        LogDispatcher.debug("WebSocket重连 剩余次数：$remainingRetries")
        remainingRetries -= 1
        scheduler.reconnect()
    }

    fun nextDelay(): Int {//间隔随机
        return if (remainingRetries == maxRetries)//第一次重连立即执行
            // The first call after a reset returns 0; later calls return 1000 plus up to 5000 ms,
            // so a value from 1000 to 5999 ms.
            0 else (baseDelay + 1000L * 5 * Math.random()).toInt()
    }

    abstract fun reconnect()

    abstract fun onRetriesExhausted()

    fun reset() {
        remainingRetries = maxRetries
        cancel()
    }

    fun schedule() {
        if (remainingRetries <= 0) {
            onRetriesExhausted()
            reset()
        } else {
            cancel()
            // executor is set before the attempt is scheduled: retry() skips a run that finds it null,
            // and the immediate first attempt could otherwise run before the assignment.
            executor = Executors.newScheduledThreadPool(1)
            future = executor!!.schedule({ retry(this@ReconnectScheduler) },
                    nextDelay().toLong(), TimeUnit.MILLISECONDS)
        }
    }

    fun cancel() {
        if (executor != null && !executor!!.isShutdown) {
            // cancel(true) also interrupts an attempt that is already running inside reconnect.
            future?.cancel(true)
            executor!!.shutdown()
            executor = null
        }
    }
}
