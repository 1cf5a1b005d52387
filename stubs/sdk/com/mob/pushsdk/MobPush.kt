// Stand-in for MobTech's MobPush (com.mob.pushsdk), a push service that is not served here. No push
// server exists, so nothing arrives on its own. What it does:
// - getRegistrationId answers one id made for this install (a random UUID) and kept in the
//   SharedPreferences "mobpush" of the context given to MobSDK.init; before that it is kept in memory
//   (and written there once a context is known);
// - addPushReceiver keeps receivers; stopPush / restartPush keep the stopped state and isPushStopped
//   reports it; startNotificationMonitor records that it was asked;
// - deliverNotificationOpened (not in the real SDK; for the start example and tests) hands an opened
//   notification to every kept receiver, as the real SDK does when the user taps one.
// Callbacks and receivers are called later on the main thread, never inside the call.
package com.mob.pushsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mob.MobSDK
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object MobPush {
    private const val PREFS_NAME = "mobpush"
    private const val KEY_REGISTRATION_ID = "registration_id"

    private val receivers = CopyOnWriteArrayList<MobPushReceiver>()
    private var memoryRegistrationId: String? = null

    @Volatile
    private var pushStopped = false

    /** True once startNotificationMonitor has been called. */
    @Volatile
    @JvmStatic
    var notificationMonitorStarted = false
        private set

    private fun postToMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    @JvmStatic
    fun getRegistrationId(callback: MobPushCallback<String>) {
        val id = registrationId()
        postToMain { callback.onCallback(id) }
    }

    @Synchronized
    private fun registrationId(): String {
        val prefs = MobSDK.context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val id = prefs?.getString(KEY_REGISTRATION_ID, null)
            ?: memoryRegistrationId
            ?: UUID.randomUUID().toString()
        memoryRegistrationId = id
        if (prefs != null && !prefs.contains(KEY_REGISTRATION_ID)) {
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply()
        }
        return id
    }

    @JvmStatic
    fun addPushReceiver(receiver: MobPushReceiver) {
        receivers.add(receiver)
    }

    @JvmStatic
    fun stopPush() {
        pushStopped = true
    }

    @JvmStatic
    fun restartPush() {
        pushStopped = false
    }

    @JvmStatic
    fun isPushStopped(callback: MobPushCallback<Boolean>) {
        val stopped = pushStopped
        postToMain { callback.onCallback(stopped) }
    }

    @JvmStatic
    fun startNotificationMonitor() {
        notificationMonitorStarted = true
    }

    /**
     * Not in the real SDK: stands for the user opening a notification. Every kept receiver gets
     * onNotifyMessageOpenedReceive(context, message), later on the main thread.
     */
    @JvmStatic
    fun deliverNotificationOpened(context: Context, message: MobPushNotifyMessage) {
        postToMain {
            for (receiver in receivers) {
                receiver.onNotifyMessageOpenedReceive(context, message)
            }
        }
    }
}
