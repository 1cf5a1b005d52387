// Stand-in for MobPush's MobPushCustomMessage (com.mob.pushsdk): a custom (pass-through) message. The
// app only logs it, so it carries nothing; no push server exists to send one.
package com.mob.pushsdk

class MobPushCustomMessage {
    override fun toString(): String = "MobPushCustomMessage{}"
}
