// Stand-in for MobPush's MobPushNotifyMessage (com.mob.pushsdk): a notification message. It holds
// only the extras map the app reads (key -> string value, as the push payload carries them).
package com.mob.pushsdk

class MobPushNotifyMessage {
    var extrasMap: HashMap<String, String> = HashMap()

    override fun toString(): String = "MobPushNotifyMessage{extrasMap=$extrasMap}"
}
