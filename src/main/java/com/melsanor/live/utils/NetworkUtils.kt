/*
 * Reports whether there is a connected active network, asking the application's
 * ConnectivityManager.
 */
package com.melsanor.live.utils

import android.content.Context
import android.net.ConnectivityManager
import com.zenvetia.skiff.base.BaseApplication

object NetworkUtils {
    /**
     * Read through the application context; false before the application exists.
     */
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val context = BaseApplication.instance ?: return false
        // A missing or mismatched service yields null here, and the result is false.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected
    }
}
