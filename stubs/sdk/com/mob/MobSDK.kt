// Stand-in for MobTech's MobSDK (com.mob), the base of the MobPush push service, which is not served
// here. It only records what it is told: the application context given to init (MobPush keeps its
// registration id in that context's SharedPreferences) and the user's privacy-policy answer. It
// contacts no server.
package com.mob

import android.content.Context

object MobSDK {

    /** The application context given to init, or null before it. */
    @Volatile
    @JvmStatic
    var context: Context? = null
        private set

    /** The last answer given to submitPolicyGrantResult, or null before any. */
    @Volatile
    @JvmStatic
    var policyGrantResult: Boolean? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun submitPolicyGrantResult(granted: Boolean) {
        policyGrantResult = granted
    }
}
