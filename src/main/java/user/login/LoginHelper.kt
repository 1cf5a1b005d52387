/*
 * Runs the phone number one-key login and its follow-up requests. tryPreLogin checks the verify
 * SDK and either falls back to the mobile number login page or pre-logs in, and then
 * startOneKeyLogin builds the auth page and calls loginAuth. On a success code,
 * OneKeyVerifyListener sends the returned token through login, and onLoginResponse stores the
 * token and user id before requesting user info. onUserInfoResponse stores that info, fires the
 * callback and opens the main page, so each step starts only after the previous response arrives.
 */
package user.login

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.network.RetrofitClient
import app.screen.KvStorage
import app.screen.Logger
import app.screen.ScreenUtils
import app.user.api.UserApi
import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.PreLoginListener
import cn.jiguang.verifysdk.api.RequestCallback
import cn.jiguang.verifysdk.api.VerifyListener
import com.zenvetia.skiff.base.BaseActivity
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.user.body.UserInfoDody
import com.zenvetia.skiff.user.response.UserInfoResponse
import com.tencent.bugly.crashreport.CrashReport
import com.therouter.TheRouter
import common.ui.toast.ToastUtil
import unnamed.LoginBody
import unnamed.LoginResponse

class LoginHelper {

    /**
     * Companion named LoginActions, so its functions are called on LoginHelper without an
     * instance.
     */
    companion object LoginActions {
        /**
         * 配置授权页并发起一键登录
         */
        fun startOneKeyLogin(context: BaseActivity) {
            // The widget is created before the config because addCustomView takes it; its text and
            // layout are set after build on the same object.
            val widget = TextView(context)
            val uiConfig =
                JVerifyUIConfig.Builder() //状态栏设置
                    .setStatusBarHidden(true) //是否隐藏状态栏
                    .setNavTransparent(true) //导航栏设置
                    .setNavHidden(true)// 设置导航栏隐藏
                    //logo设置
                    .setLogoHeight(72) //logo高度，单位 dp
                    .setLogoWidth(72) //logo宽度，单位 dp
                    .setLogoImgPath("2131623940")
                    //号码栏设置
                    .setNumberColor(-0xcccccd) //号码栏字体颜色
                    .setNumberSize(24) //号码栏字体大小，单位 dp
                    .setNumberTextBold(true) //号码栏字体是否加粗
                    //登录按钮设置
                    .setLogBtnText("本机号码一键登录") //登录按钮文字
                    .setLogBtnTextColor(-0x1) //登录按钮文字颜色
                    .setLogBtnHeight(49) //登录按钮高度，单位 dp
                    .setLogBtnWidth(311) //登录按钮宽度，单位 dp
                    .setLogBtnTextBold(true) //登录按钮文字是否加粗
                    .setLogBtnImgPath("2131230856") //登录按钮图片
                    .setLogBtnTextSize(18) // 登录按钮字体大小，单位 dp
                    //隐私栏设置
                    .setAppPrivacyOne("用户协议", "https://static.example/user_center/common_protocal/service.html") //参数:隐私条款名称，隐私条款链接
                    .setAppPrivacyTwo("隐私政策", "https://static.example/user_center/common_protocal/privacy.html")
                    .setAppPrivacyColor(-0x99999a, -0x99999a) //隐私条款文字颜色 params:基础文字颜色;协议名称颜色
                    .enablePrivacyCheckDialog(true) //隐私条款不勾选时，点击登录【开启隐私条款不勾选弹窗提示】
                    .enableHintToast(true, Toast(context)) //当不勾选隐私条款时，点击登录按钮是否显示Toast提示
                    .setPrivacyMarginB(32) //设置隐私协议栏到底部的间距
                    .setCheckedImgPath("2131623946") //隐私条款勾选框选中时的图片
                    .setUncheckedImgPath("2131623945") //隐私条款勾选框未选中时的图片
                    .setPrivacyTextCenterGravity(true) //单行时隐私条款是否居中
                    .setPrivacyTextSize(12)
                    .setAppPrivacyColor(-0x1000000, -0xd97410) //隐私条款文字颜色 params:基础文字颜色;协议名称颜色
                    .setPrivacyWithBookTitleMark(true) //协议文本是否添加书名号

                    //自定义控件
                    .addCustomView(widget, true, OtherLoginClickCallback())
                    .build()

            widget.text = "其他手机号登录"
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // The link's top margin is the button offset plus 24 plus 49 (the figure also given as
            // the button height) in dp, then converted to pixels; with an offset of 100 that is
            // 173 dp.
            val offsetY =
                ScreenUtils.dpToPxSystem((uiConfig.logBtnOffsetY + 24 + 49).toFloat()) //换算为当前业务中的距离父布局的上边距
            layoutParams.setMargins(0, offsetY, 0, 0)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            widget.setTextColor(-0xd97410)
            widget.textSize = 14f
            widget.layoutParams = layoutParams
            // Runs before loginAuth so the auth page is drawn with this config.
            JVerificationInterface.setCustomUIWithConfig(uiConfig) //设置uiConfig

            // The auth page is closed by AuthDismissCallback after login succeeds, and
            // AuthPageListener finishes the activity when the page reports code 1.
            JVerificationInterface.loginAuth(
                context,
                false,
                OneKeyVerifyListener(context),
                AuthPageListener(context)
            )
        }

        private class OtherLoginClickCallback : JVerifyUIClickCallback {
            override fun onClicked(context: Context?, view: View?) {
                // Opens the mobile number login page when the custom link is tapped, without
                // passing a context.
                TheRouter.build("http://zenvetia.com/loginMobileNumber").navigation()
            }
        }

        /**
         * 使用一键登录token请求登录接口
         */
        fun login(
            loginApi: LoginApiService, userApi: UserApi,
            activity: BaseActivity, loginBody: LoginBody,
            callback: LoginCallback? = null,
        ) {
            // Observing with the activity ties delivery to its lifecycle; each emitted response
            // goes to onLoginResponse.
            loginApi.login(loginBody).observe(activity) {
                onLoginResponse(userApi, activity, callback, it)
            }
        }


        /**
         * 发起预登录请求
         * 如果网络环境支持发起一键登录则调用登录接口尝试获取登录token
         */
        fun tryPreLogin(context: BaseActivity) {
            val checkVerifyEnable = JVerificationInterface.checkVerifyEnable(context)
            val initSuccess = JVerificationInterface.isInitSuccess()
            // If the environment can't verify or the SDK isn't initialised, the user goes to the
            // mobile number page and this activity finishes; returning stops preLogin from
            // running.
            if (!checkVerifyEnable || !initSuccess) {
                TheRouter.build("http://zenvetia.com/loginMobileNumber").navigation(context)
                context.finish()
                return
            }
            // 3000 is the timeout given to the SDK for the pre-login attempt.
            JVerificationInterface.preLogin(
                context,
                3000,
                PreLoginCallback(context)
            )
        }

        private class PreLoginCallback(private val activity: BaseActivity) :
            PreLoginListener {
            /**
             * The result code is only logged: one-key login starts whether pre-login succeeded or
             * not.
             */
            override fun onResult(code: Int, content: String?) {
                Logger.logDebug("jdoe", "[$code]message=$content")
                startOneKeyLogin(activity)
            }
        }

        private class OneKeyVerifyListener(private val activity: BaseActivity) :
            VerifyListener {
            override fun onResult(
                code: Int,
                content: String,
                operator: String?
            ) {
                Logger.logError("jdoe", "onResult:code $code, content: $content, operator:$operator")
                // Only code 6000 counts as success, and the content is then used as the login
                // token; other codes are reported to the crash service and no login is sent.
                if (code == 6000) {
                    val loginBody = LoginBody(0)
                    loginBody.loginToken = content
                    // Fresh service instances are created from RetrofitClient on each successful
                    // verify.
                    login(
                        RetrofitClient.create(LoginApiService::class.java),
                        RetrofitClient.create(UserApi::class.java),
                        activity, loginBody, AuthDismissCallback()
                    )
                } else {
                    CrashReport.postCatchedException(Throwable("一键登录失败:code $code content:$content"))
                }
            }

            /**
             * On login success it dismisses the SDK auth page; EmptyRequestCallback ignores the
             * dismiss result.
             */
            private class AuthDismissCallback : LoginCallback {
                override fun onSuccess() {
                    JVerificationInterface.dismissLoginAuthActivity(false,EmptyRequestCallback())
                }

                internal class EmptyRequestCallback :
                    RequestCallback<String?> {
                    override fun onResult(code: Int, content: String?) {}
                }
            }

        }

        private class AuthPageListener(private val activity: BaseActivity) :
            AuthPageEventListener() {
            override fun onEvent(code: Int, content: String?) {
                // 授权页关闭
                if (code == 1) {
                    // Closing the auth page therefore also finishes the activity that started it.
                    activity.finish()
                }
            }

        }

        private fun onLoginResponse(
            userApi: UserApi, activity: BaseActivity,
            callback: LoginCallback?, response: BaseResponse<LoginResponse>,
        ) {
            // An unsuccessful response is ignored; a success without data shows a toast and stops.
            if (response.isSuccess) {
                if (response.data == null) {
                    ToastUtil.showToast("获取Token异常");
                    return
                }
                Logger.logDebug(
                    "Login",
                    "登录成功 Token: ${response.data.token} \n 用户Id:${response.data.id}"
                )
                Logger.logDebug("jdoe", "login 当前线程：${Thread.currentThread()}")
                // Token and user id are stored before user info is requested with that id.
                KvStorage.saveToken(response.data.token)
                KvStorage.saveUserId(response.data.id)
                // The user info LiveData is observed with the same activity, so this second
                // request is chained inside the first response.
                userApi.fetchUserInfo(UserInfoDody(response.data.id))
                    .observe(activity) { userInfoResponse ->
                        onUserInfoResponse(callback, activity, userInfoResponse)
                    }
            }
        }

        private fun onUserInfoResponse(
            callback: LoginCallback?, activity: BaseActivity,
            response: BaseResponse<UserInfoResponse>,
        ) {
            // As with login, failure does nothing and missing data shows a toast.
            if (response.isSuccess) {
                if (response.data == null) {
                    ToastUtil.showToast("获取用户信息异常"); return
                }
                Logger.logDebug("jdoe", "getBaseInfo 当前线程：${Thread.currentThread()}")
                KvStorage.saveUserInfo(response.data)
                // The callback runs before navigation, so with AuthDismissCallback the auth page
                // is asked to close before the main page opens.
                callback?.onSuccess()
                TheRouter.build("http://zenvetia.com/main").navigation(activity)
            }
        }

        /**
         * Only a success hook exists; nothing is called back when login fails.
         */
        interface LoginCallback {
            fun onSuccess()
        }
    }
}
