/*
 * Sends each debug or error message to every added logger in the order they were added; with none
 * added, messages are dropped.
 */
package app.listener

object LogDispatcher : Logger {
    private val loggers = ArrayList<Logger>()

    fun addLogger(log: Logger) {
        loggers.add(log)
    }

    override fun debug(msg: String?) {
        for (log in loggers) {
            log.debug(msg)
        }
    }

    override fun error(msg: String?) {
        for (log in loggers) {
            log.error(msg)
        }
    }
}
