/*
 * Reads the installed app's version name from the package manager for the calling context's own
 * package, and returns an empty string when that package lookup throws NameNotFoundException.
 */
package app.screen

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class AppInfo{
    companion object{
        fun getVersionName(context:Context):String {
            return try {
                val packageManager: PackageManager = context.getPackageManager()
                val packageInfo: PackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
        }

    }
}
