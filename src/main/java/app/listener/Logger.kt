/*
 * Sink for debug and error messages; both accept null text.
 */
package app.listener

interface Logger {
    fun debug(msg: String?)

    fun error(msg: String?)
}
