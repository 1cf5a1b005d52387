/*
 * Connects the app to the MobPush SDK through the shared PushManager singleton and turns received
 * or clicked notifications into calls to route. The first PushHelper built stores the application
 * context in the companion, registers the SDK receiver and asks MobPush for the registration ID.
 * Once a non-empty ID arrives, it is kept as the token and the built-in message listener is
 * attached. That listener reads the "spushMsgSrcId" extra, splits it into a source and a
 * preference key, and looks up the stored value under that key before calling route. Token and
 * context live in the companion, so every instance shares them.
 */
package app.push

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import app.model.MapHolder
import app.screen.Logger
import com.mob.pushsdk.MobPush

class PushHelper constructor(context: Context) {

    /**
     * Null listeners are ignored; PushManager drops duplicates, so passing the same listener twice
     * adds it once.
     */
    fun registerListener(listener: PushListener?) {
        listener ?: return
        PushManager.getOrCreate(appContext)?.addListener(listener)
    }

    init {
        // Because appContext is a companion field, only the first PushHelper created in the
        // process runs this setup; later instances just share the stored state.
        if (appContext == null) {
            appContext = context.applicationContext
            PushManager.getOrCreate(appContext)?.register()
            fetchRegistrationId(TokenCallback { onTokenChanged(it) })
        }
    }

    /**
     * Null or empty IDs are ignored, so the default listener is attached only once a usable token
     * exists.
     */
    private fun onTokenChanged(token: String?) {
        if (!token.isNullOrEmpty()) {
            Companion.token = token
            registerDefaultListener()
        }
    }

    /**
     * The fetched ID reaches the callback through deliverRegistrationId and then deliverToken, so
     * it is logged under both tags; a null callback still triggers the fetch.
     */
    @Suppress("UNUSED")
    fun requestToken(callback: TokenCallback?) = fetchRegistrationId(TokenCallback { deliverToken(callback, it) })


    fun registerDefaultListener() {
        // Without a stored context no PushManager can be obtained, so nothing is attached before
        // the first constructor call.
        if (appContext == null) return
        registerListener(messageListener)
    }

    companion object {
        private var token: String? = null
        private var appContext: Context? = null

        private val messageListener = object : PushListener {
            override fun onNotificationClick(msg: MapHolder) {
                Log.d("Mob UnityPush", "PushMessageListener#onNotificationClick()")
                // Notifications that arrive before a token is known are dropped, not queued.
                if (token != null && token!!.isNotEmpty()) {
                    // A click passes isReceived false and isClicked true; the receive path below
                    // passes the opposite pair.
                    handleNotification(appContext, token, msg.map, false, true)
                }
            }

            override fun onNotificationReceive(msg: MapHolder) {
                Log.d("Mob UnityPush", "PushMessageListener#onNotificationReceive()")
                if (token != null && token!!.isNotEmpty()) {
                    handleNotification(appContext, token, msg.map, true, false)
                }
            }
        }

        private fun deliverRegistrationId(callback: TokenCallback?, registrationId: String?) {
            Logger.logDebug("Push Token", "mob $registrationId")
            callback ?: return
            callback.onToken(registrationId)
        }

        private fun deliverToken(callback: TokenCallback?, token: String?) {
            Logger.logDebug("PUSH_TOKEN", "token is $token")
            callback ?: return
            callback.onToken(token)
        }

        private fun fetchRegistrationId(callback: TokenCallback?) = MobPush.getRegistrationId { deliverRegistrationId(callback, it) }

        private fun readPreference(context: Context?, preference: String): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(preference, null)

        private fun handleNotification(
            context: Context?,
            token: String?,
            data: Map<String, String>?,
            isReceived: Boolean,
            isClicked: Boolean
        ) {
            // Messages without this extra are ignored.
            val msgSrcId = data?.get("spushMsgSrcId")
            if (TextUtils.isEmpty(msgSrcId)) {
                return
            }
            // Underscores become spaces before splitting, so "abc_key1" yields msgSrc "abc" and sp
            // "key1"; any further parts are not used.
            val split = msgSrcId!!.replace("_".toRegex(), " ").split(" ").toTypedArray()
            val msgSrc = split[0]
            val sp = split[1]
            // The second part is a preference key, and its stored value, or null if none is
            // stored, is passed on as the device ID.
            val deviceId = readPreference(context, sp)
            route(context, token, deviceId, sp, msgSrc, isReceived, isClicked)
        }

        private fun route(
            context: Context?,
            token: String?,
            deviceId: String?,
            sp: String?,
            msgSrc: String?,
            isReceived: Boolean,
            isClicked: Boolean
        ) {}
    }
}
