/*
 * Wraps the MobPush SDK in a process-wide singleton that turns SDK callbacks into calls on app
 * listeners. The first getOrCreate call builds it: the constructor keeps the application context,
 * creates a main-looper Handler, initialises MobSDK, creates the receiver and hooks activity
 * lifecycle callbacks. A later call to register hands that receiver to MobPush once. For a
 * received or opened notification, the receiver posts a Message carrying the extras (what 0 or 1)
 * to the handler. The handler then fans the message out, on the main thread and under the
 * manager's lock, to every listener. An opened notification with a "pushData" extra also navigates
 * to a screen.
 */
package app.push

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.util.Pair
import androidx.core.app.NotificationManagerCompat
import app.model.MapHolder
import app.screen.Logger
import com.google.gson.Gson
import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCustomMessage
import com.mob.pushsdk.MobPushNotifyMessage
import com.mob.pushsdk.MobPushReceiver
import com.zenvetia.skiff.push.PushResponse
import com.zenvetia.skiff.study.response.PlayTokenResponse
import com.therouter.TheRouter
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

internal class PushManager private constructor(context: Context?) {
    private val appContext: Context
    /**
     * Set by the first register call so the receiver is added to MobPush only once.
     */
    private val registered = AtomicBoolean(false)
    /**
     * Guarded by this instance's monitor; addListener and both dispatch methods lock the same
     * object, so adding waits until a running dispatch finishes.
     */
    private val listeners = LinkedList<PushListener>()
    private val states = HashMap<Pair<String, String>, Boolean>()
    /**
     * Assigned by initReceiver during construction, so register, which is reached only through a
     * constructed instance, finds it set.
     */
    private lateinit var receiver: MobPushReceiver
    /**
     * Bound to the main looper, so listener calls run on the main thread whatever thread the SDK
     * calls back on.
     */
    private val handler: Handler
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        // Runs notifyForeground on each activity start; the other callbacks do nothing.
        override fun onActivityStarted(activity: Activity) = notifyForeground(activity.applicationContext)
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
    }

    /**
     * contains is a linear scan using equals, which keeps each listener at most once.
     */
    fun addListener(listener: PushListener): Unit = synchronized(this) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun initReceiver() {
        receiver = PushReceiver()
    }

    /**
     * Listeners are called in insertion order on the handler's thread while the lock is held.
     */
    @Synchronized
    fun dispatchReceive(msg: MapHolder) = listeners.forEach { it.onNotificationReceive(msg) }

    @Synchronized
    fun dispatchClick(msg: MapHolder) = listeners.forEach { it.onNotificationClick(msg) }

    private class PushReceiver: MobPushReceiver{
        /**
         * The extras are wrapped in a MapHolder and posted with what 0; if no manager exists yet,
         * the message is dropped.
         */
        override fun onNotifyMessageReceive(context: Context, mobMsg: MobPushNotifyMessage) {
            Log.d("Mob UnityPush", "MobPush onNotifyMessageReceive:" + mobMsg)
            //收到通知消息
            instance?.handler?.obtainMessage(0, MapHolder().apply { map = mobMsg.extrasMap })?.sendToTarget()
        }

        /**
         * Listeners get every extra through the handler; here only the "pushData" extra is acted on.
         * Its JSON is parsed twice: first as PushResponse, then its data string as
         * PlayTokenResponse. The result opens the player screen with the token and live flag. Gson
         * throws if either string is malformed JSON.
         */
        override fun onNotifyMessageOpenedReceive(context: Context, mobMsg: MobPushNotifyMessage) {
            Log.d("Mob UnityPush", "MobPush onNotifyMessageOpenedReceive:" + mobMsg)
            // Posted before any parsing, so listeners still get the click with all extras even if
            // the JSON below fails to parse.
            instance?.handler?.obtainMessage(1, MapHolder().apply { map = mobMsg.extrasMap })?.sendToTarget()
            val extrasMap = mobMsg.extrasMap
            for ((key, value) in extrasMap) {
                if (key == "pushData") {
                    val pushResponse = Gson().fromJson(value, PushResponse::class.java)
                    Logger.logDebug(
                        "Mob UnityPush",
                        "解析后Gson对应数据：pushResponse Data: ${pushResponse.data}"
                    )
                    Logger.logDebug(
                        "Mob UnityPush",
                        "解析后Gson对应数据：pushResponse type: ${pushResponse.type}"
                    )
                    val playTokenResponse = Gson().fromJson(pushResponse.data, PlayTokenResponse::class.java)
                    Logger.logDebug(
                        "Mob UnityPush",
                        "解析后Gson对应数据：playToken: ${playTokenResponse.payload}"
                    )
                    Logger.logDebug(
                        "Mob UnityPush",
                        "解析后Gson对应数据：roomStatus: ${playTokenResponse.roomStatus}"
                    )
                    // payload becomes the "token" extra and isLiveType the "isLive" extra;
                    // navigation uses the context MobPush passed in.
                    val isLiveType = playTokenResponse.isLiveType
                    val token = playTokenResponse.payload
                    // 设置页面路由和token
                    TheRouter.build("http://zenvetia.com/onlineLivePlayerActivity")
                        .withString("token", token)
                        .withBoolean("isLive", isLiveType)
                        .navigation(context)
                }
            }
        }

        /**
         * Custom messages and alias and tag results are only logged.
         */
        override fun onCustomMessageReceive(context: Context, message: MobPushCustomMessage) {
            Log.d("Mob UnityPush", "onCustomMessageReceive:" + message)
        }

        override fun onAliasCallback(context: Context, alias: String, operation: Int, errorCode: Int) {
            Log.d("Mob UnityPush", "onAliasCallback:$alias  $operation  $errorCode")
        }

        override fun onTagsCallback(context: Context, tags: Array<String>, operation: Int, errorCode: Int) {
            Log.d("Mob UnityPush", "onTagsCallback:$operation  $errorCode")
        }
    }

    fun register() {
        // getAndSet returns the previous value, so a second call sees true and returns without
        // adding the receiver again.
        if (registered.getAndSet(true)) {
            return
        }
        MobPush.addPushReceiver(receiver)
    }

    fun notifyForeground(context: Context) {
        // Uses the application context so the check does not depend on the activity.
        val manager = NotificationManagerCompat.from(context.applicationContext)
        // Reads whether the user allows notifications for this app.
        val enabled = manager.areNotificationsEnabled()
        for ((_, value) in states) {
            if (value != null) {
                enabled == value
            }
        }
    }

    companion object {
        @Volatile
        private var instance: PushManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from both constructing it. Only the
         * creating call uses its context; later calls ignore theirs, and a first call with null
         * fails in the constructor.
         */
        fun getOrCreate(context: Context?): PushManager? {
            if (instance == null) {
                synchronized(PushManager::class.java) {
                    if (instance == null) {
                        instance = PushManager(context)
                    }
                }
            }
            return instance
        }

        /**
         * what 0 means received and 1 means clicked, matching the receiver's posts; other codes
         * are ignored. Returning false lets the Handler's own handleMessage run too, which for a
         * plain Handler does nothing.
         */
        private fun handleMessage(manager: PushManager, msg: Message): Boolean {
            when(msg.what) {
                0 -> manager.dispatchReceive(msg.obj as MapHolder)
                1 -> manager.dispatchClick(msg.obj as MapHolder)
            }
            return false
        }
    }

    init {
        // Throws IllegalArgumentException with this message when context is null.
        requireNotNull(context) { "param context could not be null" }
        this.appContext = context.applicationContext
        // The callback receives this manager directly, since the companion instance is not yet
        // assigned while the constructor runs.
        handler = Handler(Looper.getMainLooper()) { msg -> handleMessage(this, msg)}
        // SDK initialisation comes before initReceiver and before any later register call.
        MobSDK.init(appContext)
        initReceiver()
        // Lifecycle callbacks attach only when the application context is an Application;
        // otherwise notifyForeground is never triggered from here.
        if (appContext is Application) {
            appContext.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }
    }
}
