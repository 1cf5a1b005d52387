/*
 * Runs the SMS-code login screen. onCreate wires the views, checks the phone number before
 * requesting a code, and drives the code button from the view model's countdown state. Both the
 * login and WeChat paths require the agreement checkbox: showProtocolDialog blocks the action and
 * offers to tick the box. The companion functions receive the screen's fields and view model as
 * arguments and pass a checked login to LoginHelper.
 */
package com.zenvetia.skiff.login

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider

import cn.jiguang.verifysdk.api.JVerificationInterface

import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity
import com.zenvetia.skiff.login.body.VerificationCodBody
import com.therouter.TheRouter

import common.ui.toast.ToastUtil

import app.screen.Logger
import app.screen.dialog.ConfirmDialog

import user.login.CodeState
import common.app.core.login.LoginButtonListener
import user.login.LoginHelper
import user.login.VerifyCodeViewModel

import unnamed.LoginBody

/**
 * 手机号码登录界面
 */
class LoginMobileNumberActivity : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_mobile_number)
        
        val verifyCodeButton: TextView = findViewById(R.id.tv_verification_code)
        val etMobileNumberInput: EditText = findViewById(R.id.et_mobile_number_input)
        val etInputVerifyCode: EditText = findViewById(R.id.et_verification_code)
        val tvRule: TextView = findViewById(R.id.tv_rule)
        val cbLoginProtocol: CheckBox = findViewById(R.id.cb_login_protocol)
        val btLogin: AppCompatButton = findViewById(R.id.bt_login)
        val ivClearPhoneNum: ImageView = findViewById(R.id.iv_clear)
        val ivWechatLogin: ImageView = findViewById(R.id.iv_wechat)
        val tvOneClickLogin: TextView = findViewById(R.id.tv_one_click_login)

        Logger.logDebug("dev","Test")
        
        // One view model holds both the countdown state and the login API, so the code request,
        // the button observer and the login call all share it.
        val loginViewModel = ViewModelProvider(this).get(VerifyCodeViewModel::class.java)

        verifyCodeButton.setOnClickListener {
            val phoneNumber = etMobileNumberInput.text
            // The checks run in order (empty, leading "1", length 11), and the first one that
            // fails shows a toast and stops. For example, a 10-character input that starts with 1
            // passes the first two checks and is stopped by the length check.
            if (TextUtils.isEmpty(phoneNumber)) {
                ToastUtil.showToast("请输出手机号")
                return@setOnClickListener
            }
            
            if (!phoneNumber.startsWith("1")) {
                ToastUtil.showToast("手机号格式不正确")
                return@setOnClickListener
            }
            if (phoneNumber.length != 11) {
                ToastUtil.showToast("手机号格式不正确")
                return@setOnClickListener
            } 
            
            // The button is disabled and greyed before the request is sent. Only the countdown
            // observer's Ready branch re-enables it.
            verifyCodeButton.isClickable = false
            verifyCodeButton.setTextColor(Color.parseColor("#666666"))
            // The countdown starts whether or not the request succeeds. The observer below only
            // reports success, so a failed send shows no message.
            loginViewModel.startCountDown()
            loginViewModel.loginApi.sendVerificationCode(VerificationCodBody(etMobileNumberInput.text.toString())).observe(this) {
                if (it.isSuccess) {
                    ToastUtil.showSuccessToast("验证码短信发送成功，请注意查收。")
                }
            }
        }
        
        // The listener gets the same views and view model that attemptLogin takes.
        btLogin.setOnClickListener(LoginButtonListener(etInputVerifyCode, etMobileNumberInput, this, cbLoginProtocol, loginViewModel))
        
        ivClearPhoneNum.setOnClickListener {
            etMobileNumberInput.setText("")
        }
        
        ivWechatLogin.setOnClickListener {
            // Unlike login, WeChat checks the box here first, so the Boolean that
            // showProtocolDialog returns is not needed.
            if (!cbLoginProtocol.isChecked) {
                showProtocolDialog(cbLoginProtocol)
                return@setOnClickListener
            }
            // After the toast it routes to the bind-mobile page, and the user is expected to link
            // a phone number there.
            ToastUtil.showToast("微信登录")
            TheRouter.build("http://zenvetia.com/bindMobileNumber").navigation(this)
        }
        
        tvOneClickLogin.setOnClickListener {
            LoginHelper.tryPreLogin(this)
        }

        // Ready restores the label, clickability and the blue color that a code request turned grey.
        // Counting only updates the text.
        loginViewModel.countDownState.observe(this) {
            when (it) {
                is CodeState.Ready -> {
                    verifyCodeButton.text = "获取验证码"
                    verifyCodeButton.isClickable = true
                    verifyCodeButton.setTextColor(Color.parseColor("#FF268BF0"))
                }
                
                is CodeState.Counting -> {
                    verifyCodeButton.text = it.text
                }
            }
        }
        
        setupProtocolText(tvRule)
        
        // If verification is not enabled, the one-click entry keeps whatever visibility the layout
        // gives it.
        if (JVerificationInterface.checkVerifyEnable(this)) {
            tvOneClickLogin.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the agreement sentence with two tappable links, each opening the webview route with a
     * URL and a title. The hard-coded span offsets depend on the exact strings. "我已阅读并同意" is 7
     * characters, " 用户协议 " fills 7 to 13, "、" sits at 13, and " 隐私政策 " fills 14 to 20. Changing
     * any of this text means recomputing the offsets.
     */
    fun setupProtocolText(tvRule: TextView) {
        val ssb = SpannableStringBuilder("我已阅读并同意").apply {
            this.append(" 用户协议 ")
            this.append("、")
            this.append(" 隐私政策 ")
            this.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    TheRouter.build("http://zenvetia.com/webview").apply {
                        withString("loadUrl", "https://static.example/user_center/common_protocal/service.html")
                        withString("loadTitle", "用户协议")
                    }.navigation(this@LoginMobileNumberActivity)
                }
                
                // Draws the link in blue with no underline, on top of the default link styling.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false
                }
            }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    TheRouter.build("http://zenvetia.com/webview").apply {
                        withString("loadUrl", "https://static.example/user_center/common_protocal/privacy.html")
                        withString("loadTitle", "隐私协议")
                    }.navigation(this@LoginMobileNumberActivity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false
                }
                
            }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
        }
        // Without LinkMovementMethod the ClickableSpans would not receive taps. A fully
        // transparent highlight hides the press background.
        tvRule.movementMethod = LinkMovementMethod.getInstance()
        tvRule.highlightColor = Color.parseColor("#00000000")
        tvRule.text = ssb
    }

    /**
     * 未勾选协议时弹出确认框并返回 true
     */
    fun showProtocolDialog(cbLoginProtocol: CheckBox): Boolean {
        // The Boolean tells callers to abort. False means the box is already ticked and nothing is
        // shown. True means the dialog is up and the action must stop.
        if (cbLoginProtocol.isChecked) {
            return false
        }
        // The offsets follow the same rule as setupProtocolText. "请先阅读并同意" is 7 characters,
        // "《用户服务协议》" fills 7 to 15, "及" is at 15, and "《用户隐私政策》" fills 16 to 24.
        val message = SpannableStringBuilder("请先阅读并同意").apply {
            this.append("《用户服务协议》")
            this.append("及")
            this.append("《用户隐私政策》")
            
            this.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    TheRouter.build("http://zenvetia.com/webview").apply {
                        withString("loadUrl", "https://static.example/user_center/common_protocal/service.html")
                        withString("loadTitle", "用户协议")
                    }.navigation(this@LoginMobileNumberActivity)
                }
                
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false
                }
            }, 7, 7 + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    TheRouter.build("http://zenvetia.com/webview").apply {
                        withString("loadUrl", "https://static.example/user_center/common_protocal/privacy.html")
                        withString("loadTitle", "隐私协议")
                    }.navigation(this@LoginMobileNumberActivity)
                }
                
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false
                }
            }, 16, 16 + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
        }
        val confirmDialog = ConfirmDialog(this)
        confirmDialog.setDialogText("", "用户协议和隐私政策", "同意", "取消")
        // contentView is nullable, so if it is absent the links and message are silently skipped.
        // The message is assigned after setDialogText, so this later assignment is the text
        // contentView keeps.
        confirmDialog.contentView?.movementMethod = LinkMovementMethod.getInstance()
        confirmDialog.contentView?.highlightColor = Color.parseColor("#00000000")
        confirmDialog.contentView?.text = message
        // Confirming only ticks the box. The interrupted login or WeChat action does not resume,
        // so the user must tap again.
        confirmDialog.listener = ProtocolDialogListener(cbLoginProtocol, confirmDialog)
        confirmDialog.show()
        return true
    }
    
    companion object {
        fun attemptLogin(
            etInputVerifyCode: EditText,
            etMobileNumberInput: EditText,
            activity: LoginMobileNumberActivity,
            cbLoginProtocol: CheckBox,
            loginViewModel: VerifyCodeViewModel,
            view: View
        ) {
            // Empty fields are rejected before the protocol check. With an empty field the dialog
            // never appears.
            if (TextUtils.isEmpty(etInputVerifyCode.text) || TextUtils.isEmpty(etMobileNumberInput.text)) {
                ToastUtil.showToast("请输入手机号或验证码")
                return
            }
            if (activity.showProtocolDialog(cbLoginProtocol)) return
            // The request body takes the phone number and SMS code as they were typed.
            LoginHelper.login(loginViewModel.loginApi, loginViewModel.userApi, activity, LoginBody(1).apply {
                mobile = etMobileNumberInput.text.toString()
                smsCode = etInputVerifyCode.text.toString()
            })
        }
        
        fun onLoginClick(
            etInputVerifyCode: EditText,
            etMobileNumberInput: EditText,
            activity: LoginMobileNumberActivity,
            cbLoginProtocol: CheckBox,
            loginViewModel: VerifyCodeViewModel,
            view: View
        ) {
            // Forwards every argument unchanged, so both entry points behave the same way.
            attemptLogin(etInputVerifyCode, etMobileNumberInput, activity, cbLoginProtocol, loginViewModel, view)
        }
    }
}
