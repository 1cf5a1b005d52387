/*
 * Account closing screen. Tapping the logout view sends the stored user id to UserApi.logout. It
 * observes the reply with this activity as lifecycle owner, and it calls LogoutHelper.logout()
 * only when the reply reports success.
 */
package com.zenvetia.skiff.user

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.network.RetrofitClient
import app.screen.KvStorage
import app.user.LogoutHelper
import app.user.api.UserApi
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.base.BaseTitleActivity
import com.zenvetia.skiff.user.body.LogoutDody

class UserCloseAccountActivity : BaseTitleActivity() {
    override fun getTitleText(): String {
        return "注销账号"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_user_close_account
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One UserApi instance is made per onCreate and captured by the click listener, so
        // repeated taps reuse it.
        val userApi = RetrofitClient.create(UserApi::class.java)
        findViewById<TextView>(R.id.tv_logout).setOnClickListener { onLogoutClick(userApi, it) }
    }

    private fun onLogoutClick(userApi: UserApi, view: View) {
        val userId = KvStorage.kv.decodeLong("user_id")
        val logoutDody = LogoutDody(userId)
        userApi.logout(logoutDody).observe(this) { data -> onLogoutResponse(data) }

    }

    /**
     * A failed reply is ignored: no message is shown and the user stays on this screen.
     */
    private fun onLogoutResponse(data: BaseResponse<*>) {
        if (data.isSuccess()) {
            LogoutHelper.logout()
        }
    }

}
