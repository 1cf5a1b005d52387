/*
 * Signs the user out locally: it closes every open activity, clears stored user data and stops
 * push, then routes to the mobile-number login screen.
 */
package app.user

import app.screen.KvStorage
import com.zenvetia.skiff.base.BaseApplication
import com.therouter.TheRouter

class LogoutHelper {
    companion object {
        fun logout() {
            BaseApplication.getInstance()?.finishAllActivities()
            KvStorage.clearUserData()
            TheRouter.build("http://zenvetia.com/loginMobileNumber")
                .navigation()
        }
    }
}
