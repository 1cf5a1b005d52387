/*
 * Reports whether the app may show notifications, choosing the check by platform version. From
 * Android O onward it reflectively asks the notification service about this package and uid. On
 * older versions it reflectively queries AppOpsManager for the post-notification operation. Both
 * checks report true when reflection throws.
 */
package app.permission.notify

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

import java.lang.reflect.Method

/**
 * 是否授予通知权限
 */
class NotificationPermission {
    fun areNotificationsEnabled(context: Context): Boolean {
        val appInfo: ApplicationInfo = context.getApplicationInfo()
        val pkg: String = context.getApplicationContext().getPackageName()
        val uid: Int = appInfo.uid
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // getService is looked up on NotificationManager and made accessible so the underlying
            // service object can be called directly.
            val method: Method = notificationManager.javaClass.getDeclaredMethod(
                "getService"
            )
            method.setAccessible(true)
            val service: Any = method.invoke(notificationManager)

            val m: Method = service.javaClass.getDeclaredMethod(
                "areNotificationsEnabledForPackage",
                *arrayOf<Class<*>>(String::class.java, Int::class.java)
            )
            m.setAccessible(true)
            // Passes this app's package name and uid, and casts the result straight to Boolean.
            return m.invoke(service, pkg, uid) as Boolean
        } catch (e: Exception) {
        }
        // Reached only when a reflective step throws, so a failure is reported as enabled.
        return true
    }

    val checkOpName: String = "checkOpNoThrow"
    val opPostNotificationName: String = "OP_POST_NOTIFICATION"

    fun isOpAllowed(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo: ApplicationInfo = context.getApplicationInfo()
        val pkg: String = context.getApplicationContext().getPackageName()
        val uid: Int = appInfo.uid
        var isAllowed = true

        try {
            val c: Class<*> = Class.forName(AppOpsManager::class.java.getName())
            val m: Method = c.getMethod(
                checkOpName,
                *arrayOf(
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
            )
            val opPostNotificationField = c.getDeclaredField(opPostNotificationName)
            // Reads the integer operation code held in the OP_POST_NOTIFICATION field.
            val value = opPostNotificationField[Int::class.javaPrimitiveType] as Int
            // Only MODE_ALLOWED counts as allowed and any other mode yields false, while an
            // exception leaves the default of true.
            isAllowed =
                (m.invoke(ops, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isAllowed
    }

    fun isNotificationEnabled(context: Context): Boolean {
        // Example: on API 26 or later areNotificationsEnabled runs, and on API 25 isOpAllowed
        // runs.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            areNotificationsEnabled(context)
        } else {
            isOpAllowed(context)
        }
    }
}
