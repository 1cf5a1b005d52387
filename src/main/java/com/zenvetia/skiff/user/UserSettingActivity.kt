/*
 * Account settings screen. It shows the stored mobile number and routes its rows to the profile
 * editor and the account closing screen. The quit button opens a confirm dialog. Confirming
 * finishes all activities through BaseApplication, clears user data from KvStorage and opens the
 * mobile login route.
 */
package com.zenvetia.skiff.user

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.screen.KvStorage
import app.screen.dialog.ConfirmDialog
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseApplication
import com.zenvetia.skiff.base.BaseTitleActivity
import com.therouter.TheRouter

class UserSettingActivity : BaseTitleActivity() {
    override fun getTitleText(): String {
        return "账号设置"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_user_setting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tvUserPhone = findViewById<TextView>(R.id.tv_user_phone_number)
        // Defaults to an empty string, so the label is blank when no mobile number is stored.
        val mobileNumber = KvStorage.kv.decodeString("user_mobile", "")
        tvUserPhone.text = mobileNumber

        findViewById<LinearLayout>(R.id.ll_user_data).setOnClickListener(::openUserData)
        findViewById<LinearLayout>(R.id.ll_user_cancellation).setOnClickListener(::openAccountCancellation)
        findViewById<TextView>(R.id.tv_quit).setOnClickListener { showLogoutDialog(it) }

    }

    private fun openUserData(view: View) {
        TheRouter.build("http://zenvetia.com/userModifyData").navigation(this)
    }

    private fun openAccountCancellation(view: View) {
        TheRouter.build("http://zenvetia.com/userCloseAccount").navigation(this)
    }

    private fun showLogoutDialog(view: View) {
        val dialog = ConfirmDialog(this)
        dialog.setDialogText("", "确定退出当前账号吗？", "同意", "取消")
        dialog.listener = object : ConfirmDialog.ConfirmListener {
            override fun onConfirm() {
                dialog.dismiss()
                // Order matters: activities are finished and user data cleared before login opens,
                // using this finishing activity as the navigation context. If getInstance()
                // returns null, activities are not finished but data is still cleared.
                BaseApplication.getInstance()?.finishAllActivities()
                KvStorage.clearUserData()
                TheRouter.build("http://zenvetia.com/loginMobileNumber").navigation(this@UserSettingActivity)
            }

            // Cancelling only closes the dialog; no data is touched.
            override fun onCancel() {
                dialog.dismiss()
            }
        }
        dialog.show()

    }

}
