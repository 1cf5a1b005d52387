package app.push

import app.model.MapHolder

/**
 * Receives push notifications registered through PushHelper.registerListener.
 */
interface PushListener {
    fun onNotificationClick(msg: MapHolder)

    fun onNotificationReceive(msg: MapHolder)
}
