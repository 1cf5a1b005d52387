// Stand-in for MobPush's MobPushCallback (com.mob.pushsdk): the single-method callback through which
// MobPush answers queries. The stand-in MobPush calls it later, on the main thread.
package com.mob.pushsdk

fun interface MobPushCallback<T> {
    fun onCallback(data: T)
}
