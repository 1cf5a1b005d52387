/*
 * Decides what happens at app start. On a first launch it shows a consent dialog with tappable
 * links to the two agreements, and only after the user agrees does it record consent, start crash
 * reporting and hand off to login. On later launches it does those setup steps at once, then
 * routes to login or the main screen depending on whether a token is stored. The "first_opening"
 * flag in KvStorage carries state between runs: it reads true when absent, and only the dialog's
 * confirm sets it to false.
 */
package com.zenvetia.skiff.launch

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.mob.MobSDK
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity
import com.zenvetia.skiff.base.BaseApplication
import com.tencent.bugly.crashreport.CrashReport
import com.therouter.TheRouter
import com.therouter.router.Navigator
import user.login.LoginHelper
import app.screen.KvStorage
import app.screen.StatusBarUtils
import app.screen.dialog.ConfirmDialog

class LaunchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // 设置全屏
        super.onCreate(savedInstanceState)
        StatusBarUtils.setTransparentStatusBar(this)
        setContentView(R.layout.activity_launch)
        // The default of true sends a fresh install, where the key is absent, down the consent
        // path. Once confirm writes false, every later launch takes the else branch. Declining
        // writes nothing, so the dialog appears again on the next launch.
        if (KvStorage.kv.decodeBool("first_opening", true)) {
            val privacyContent =
                "感谢您信任并使用【轻舟云课堂】！使用本软件时，为了帮助您注册验证，课程购买，我们会收集您的部分必要信息，我们有可能会收集手机号码，交易信息等，您有权拒绝或撤回授权。未经您的同意，我们不会向第三方提供、共享您的信息。请您仔细阅读我们的"
            val builder = SpannableStringBuilder(privacyContent)
            // The span offsets are hard-coded. 116–122 covers the six characters of 《用户协议》 only if
            // privacyContent is exactly 116 characters long, and 123–129 starts just after the
            // one-character 和. Editing any of this text shifts the links onto the wrong
            // characters.
            builder.append("《用户协议》")
            builder.append("和")
            builder.append("《隐私政策》")
            builder.append("，如果您同意本政策内容，请点击“同意”来开始使用我们的产品和服务")
            // 用户协议
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Both links open the same in-app webview route; only loadUrl and loadTitle
                    // differ.
                    val navigator = TheRouter.build("http://zenvetia.com/webview")
                    navigator.withString("loadUrl", "https://static.example/user_center/common_protocal/service.html")
                    navigator.withString("loadTitle", "用户协议")
                    navigator.navigation(this@LaunchActivity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false // 去掉下划线
                }
            }, 116, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 隐私政策
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val navigator = TheRouter.build("http://zenvetia.com/webview")
                    navigator.withString("loadUrl", "https://static.example/user_center/common_protocal/privacy.html")
                    navigator.withString("loadTitle", "隐私协议")
                    navigator.navigation(this@LaunchActivity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false // 去掉下划线
                }
            }, 123, 129, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val confirmDialog = ConfirmDialog(this)
            confirmDialog.setDialogText("用户协议和隐私政策", "用户协议和隐私政策", "同意并继续", "不同意")
            // Without LinkMovementMethod the spans would draw but not react to taps, and the
            // transparent highlight below hides the flash on a tapped link.
            confirmDialog.contentView?.movementMethod = LinkMovementMethod.getInstance()
            confirmDialog.contentView?.highlightColor = Color.parseColor("#00000000")
            confirmDialog.contentView?.text = builder
            confirmDialog.listener = object : ConfirmDialog.ConfirmListener {
                override fun onCancel() {
                    // Declining closes the launch screen without saving the flag or starting
                    // either SDK.
                    finish()
                }

                override fun onConfirm() {
                    // On a first run, consent is reported and the flag saved only here, before the
                    // login hand-off and crash reporting start.
                    MobSDK.submitPolicyGrantResult(true)
                    KvStorage.kv.encode("first_opening", false)
                    LoginHelper.tryPreLogin(this@LaunchActivity)
                    // Bugly
                    CrashReport.initCrashReport(applicationContext)
                }
            }
            confirmDialog.show()
        } else {
            // A returning user has already agreed, so both SDK calls run immediately.
            MobSDK.submitPolicyGrantResult(true)
            CrashReport.initCrashReport(applicationContext)
            // A missing token reads as the default "" and goes to login; this path leaves the
            // activity open.
            if (TextUtils.isEmpty(KvStorage.kv.decodeString("user_token", ""))) {
                // 去登录页面
                LoginHelper.tryPreLogin(this)
            } else {
                // 首页是否存在，存在关闭自己，不存在新建
                var isExist = false
                // Matches any tracked activity whose simple class name contains MainActivity. If
                // the instance or list is null the scan is skipped, and a new main screen is
                // opened.
                BaseApplication.getInstance()?.activities?.forEach {
                    if (it?.javaClass?.simpleName?.contains("MainActivity") == true) {
                        isExist = true
                    }
                }
                if (isExist) {
                    finish()
                    return
                }
                val navigator: Navigator = TheRouter.build("http://zenvetia.com/main")
                navigator.navigation(this)
                // Finishing after navigating removes the launch screen, so Back from the main
                // screen does not return here.
                finish()
            }
        }
    }
}
