/*
 * Shows the about screen. It puts the app version, prefixed with "V", into two labels, and wires
 * two rows that open web pages through TheRouter. Each row passes a page URL and a title to the
 * same web view route.
 */
package com.zenvetia.skiff.user

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.screen.AppInfo
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseTitleActivity
import com.therouter.TheRouter

class AboutUsActivity : BaseTitleActivity() {
    override fun getTitleText(): String {
        return "关于我们"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_about_us
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tvAppVersion = findViewById<TextView>(R.id.tv_app_version_name)
        val versionName = AppInfo.getVersionName(this)
        // When AppInfo returns an empty or null version name, both labels keep whatever text the
        // layout gives them.
        if (!TextUtils.isEmpty(versionName)) {
            tvAppVersion.text = "V$versionName"
            findViewById<TextView>(R.id.tv_app_version_name_two).text = "V$versionName"
        }

        findViewById<LinearLayout>(R.id.ll_user_Agreement).setOnClickListener(::openUserAgreement)
        findViewById<LinearLayout>(R.id.ll_privacy_policy).setOnClickListener(::openPrivacyPolicy)
    }


    private fun openUserAgreement(view: View) {
        // Both handlers use the same web view route and differ only in their loadUrl and loadTitle
        // extras; navigation(this) starts it from this activity.
        val navigator = TheRouter.build("http://zenvetia.com/webview")
        navigator.withString("loadUrl", "https://cdn.example/user_center/common_protocal/service.html")
        navigator.withString("loadTitle", "用户协议")
        navigator.navigation(this)
    }

    private fun openPrivacyPolicy(view: View) {
        val navigator = TheRouter.build("http://zenvetia.com/webview")
        navigator.withString("loadUrl", "https://cdn.example/user_center/common_protocal/privacy.html")
        navigator.withString("loadTitle", "隐私政策")
        navigator.navigation(this)
    }
}
