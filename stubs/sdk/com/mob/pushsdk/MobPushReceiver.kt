// Stand-in for MobPush's MobPushReceiver (com.mob.pushsdk): the receiver an app registers with
// MobPush.addPushReceiver. The stand-in MobPush calls onNotifyMessageOpenedReceive from
// MobPush.deliverNotificationOpened; nothing calls the other methods, since no push server exists.
package com.mob.pushsdk

import android.content.Context

interface MobPushReceiver {
    fun onNotifyMessageReceive(context: Context, message: MobPushNotifyMessage)

    fun onNotifyMessageOpenedReceive(context: Context, message: MobPushNotifyMessage)

    fun onCustomMessageReceive(context: Context, message: MobPushCustomMessage)

    fun onAliasCallback(context: Context, alias: String, operation: Int, errorCode: Int)

    fun onTagsCallback(context: Context, tags: Array<String>, operation: Int, errorCode: Int)
}
