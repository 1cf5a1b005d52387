/*
 * Heartbeat interval that both DanmuChannel and LoginChannel pass to WebSocketChannel.
 */
package app.channel

object ChannelConstants {
    const val HEARTBEAT_INTERVAL = 30L
}
