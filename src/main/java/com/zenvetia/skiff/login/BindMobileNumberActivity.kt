/*
 * Drives a phone-binding screen: the user enters a number, requests a code, types it and taps the
 * login button, which passes only once the agreement box is ticked. Click handlers are companion
 * functions that receive the views they touch, and onCreate wires each view to one of them. The
 * countdown lives in a VerifyCodeViewModel whose countDownState feeds updateCodeButton. Confirming
 * the dialog that showProtocolDialog raises ticks the box through ProtocolDialogCallback, so the
 * next login tap gets past the check.
 */
package com.zenvetia.skiff.login

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseTitleActivity
import com.therouter.TheRouter
import app.screen.dialog.ConfirmDialog
import common.ui.toast.ToastUtil
import user.login.CodeState
import user.login.VerifyCodeViewModel

class BindMobileNumberActivity : BaseTitleActivity() {
    override fun getContentLayoutId(): Int {
        return R.layout.activity_bind_mobile_number
    }

    override fun getTitleText(): String = "绑定手机号"

    companion object {
        /**
         * The number must be non-empty, start with 1 and be exactly 11 characters long. So
         * 13812345678 passes, while 2381234567 or a 12-character entry is rejected with a toast.
         * Nothing here checks that each character is a digit.
         */
        fun onSendCodeClick(
            mPhoneEdit: EditText,
            mVerificationCodeTv: TextView,
            loginViewModel: VerifyCodeViewModel,
            view: View
        ) {
            val phoneNumber = mPhoneEdit.text
            if (TextUtils.isEmpty(phoneNumber)) {
                ToastUtil.showToast("请输出手机号")
                return
            }
            if (!phoneNumber.startsWith("1") || phoneNumber.length != 11) {
                ToastUtil.showToast("手机号格式不正确")
                return
            }
            // The button is made unclickable and greyed before counting starts. Only
            // CodeState.Ready in updateCodeButton re-enables it, which blocks repeat requests
            // during the count.
            mVerificationCodeTv.isClickable = false
            mVerificationCodeTv.setTextColor(Color.parseColor("#333333"))
            loginViewModel.startCountDown()
        }

        /**
         * The empty-field check runs first, then the agreement check. The success toast shows only
         * when both fields have text and the box is already ticked.
         */
        fun onLoginClick(
            mCodeEdit: EditText,
            mPhoneEdit: EditText,
            activity: BindMobileNumberActivity,
            cb_login_protocol: CheckBox,
            view: View
        ) {
            if (TextUtils.isEmpty(mCodeEdit.text) || TextUtils.isEmpty(mPhoneEdit.text)) {
                ToastUtil.showToast("请输入手机号或验证码")
                return
            }
            if (activity.showProtocolDialog(cb_login_protocol)) return
            ToastUtil.showToast("登录成功")
        }

        fun onClearClick(mPhoneEdit: EditText, view: View) {
            mPhoneEdit.setText("")
        }

        /**
         * Counting changes only the label and leaves the button disabled. Ready restores the
         * label, clickability and blue colour. Null or any other state leaves the view unchanged.
         */
        fun updateCodeButton(verificationCodeTv: TextView, state: CodeState?) {
            when (state) {
                is CodeState.Counting -> verificationCodeTv.text = state.text
                is CodeState.Ready -> {
                    verificationCodeTv.text = "获取验证码"
                    verificationCodeTv.isClickable = true
                    verificationCodeTv.setTextColor(Color.parseColor("#FF268BF0"))
                }
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 视图初始化
        // 验证码发送按钮
        val mVerificationCodeTv: TextView = findViewById(R.id.tv_verification_code)
        // 手机输入框
        val mPhoneEdit: EditText = findViewById(R.id.et_mobile_number_input)
        // 验证码输入框
        val mCodeEdit: EditText = findViewById(R.id.et_verification_code)
        val tv_rule: TextView = findViewById(R.id.tv_rule)
        val cb_login_protocol: CheckBox = findViewById(R.id.cb_login_protocol)
        val mBLogin: Button = findViewById<AppCompatButton>(R.id.bt_login)
        // 清除输入框
        val mIvClear: ImageView = findViewById(R.id.iv_clear)
        // 倒计时时间
        val loginViewModel = ViewModelProvider(this).get(VerifyCodeViewModel::class.java)

        // 事件监听
        // 发送验证码按钮
        mVerificationCodeTv.setOnClickListener {
            onSendCodeClick(mPhoneEdit, mVerificationCodeTv, loginViewModel, it)
        }
        mBLogin.setOnClickListener {
            onLoginClick(mCodeEdit, mPhoneEdit, this, cb_login_protocol, it)
        }
        mIvClear.setOnClickListener {
            onClearClick(mPhoneEdit, it)
        }
        // With this activity as owner, states arrive only while it is started, and a recreated
        // screen repaints the button from the latest state.
        loginViewModel.countDownState.observe(this) {
            updateCodeButton(mVerificationCodeTv, it)
        }
        setupProtocolText(tv_rule)
    }

    /**
     * Confirm ticks the checkbox and cancel leaves it as it was; both dismiss the dialog. Neither
     * resumes the login, so the user must tap again.
     */
    class ProtocolDialogCallback(
        private val mCbLoginProtocol: CheckBox,
        private val confirmDialog: ConfirmDialog
    ) : ConfirmDialog.ConfirmListener {
        override fun onCancel() {
            confirmDialog.dismiss()
        }

        override fun onConfirm() {
            mCbLoginProtocol.isChecked = true
            confirmDialog.dismiss()
        }
    }

    /**
     * Returns true once the dialog is shown for an unticked box, which tells the caller to stop.
     * Returns false, with no UI, when the box is already ticked.
     */
    fun showProtocolDialog(mCbLoginProtocol: CheckBox): Boolean {
        if (!mCbLoginProtocol.isChecked) {
            val protocolContent = "请先阅读并同意"
            val builder = SpannableStringBuilder(protocolContent)
            builder.append("《用户服务协议》")
            builder.append("及")
            // The prefix is 7 characters, so 《用户服务协议》 spans 7–15, 及 sits at 15 and 《用户隐私政策》 spans
            // 16–24. Changing any piece means recomputing these offsets.
            builder.append("《用户隐私政策》")
            // 用户协议
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val navigator = TheRouter.build("http://zenvetia.com/webview")
                    navigator.withString("loadUrl", "https://static.example/user_center/common_protocal/service.html")
                    navigator.withString("loadTitle", "用户协议")
                    navigator.navigation(this@BindMobileNumberActivity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false // 去掉下划线
                }
            }, 7, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 隐私政策
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val navigator = TheRouter.build("http://zenvetia.com/webview")
                    navigator.withString("loadUrl", "https://static.example/user_center/common_protocal/privacy.html")
                    navigator.withString("loadTitle", "隐私协议")
                    navigator.navigation(this@BindMobileNumberActivity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3484FE")
                    ds.isUnderlineText = false // 去掉下划线
                }
            }, 16, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val confirmDialog = ConfirmDialog(this)
            confirmDialog.setDialogText("", "用户协议和隐私政策", "同意", "取消")
            confirmDialog.contentView?.movementMethod = LinkMovementMethod.getInstance()
            confirmDialog.contentView?.highlightColor = Color.parseColor("#00000000")
            confirmDialog.contentView?.text = builder
            // Each unticked login tap builds a fresh dialog with its own callback bound to it.
            confirmDialog.listener = ProtocolDialogCallback(mCbLoginProtocol, confirmDialog)
            confirmDialog.show()
            return true
        }
        return false
    }

    /**
     * The prefix is 7 characters and each link text is padded with a space on both sides. So the
     * padded 用户协议 covers 7–13, 、 sits at 13 and the padded 隐私政策 covers 14–20.
     */
    fun setupProtocolText(mTvRule: TextView) {
        val protocolContent = "我已阅读并同意"
        val builder = SpannableStringBuilder(protocolContent)
        builder.append(" 用户协议 ")
        builder.append("、")
        builder.append(" 隐私政策 ")
        // 用户协议
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val navigator = TheRouter.build("http://zenvetia.com/webview")
                navigator.withString("loadUrl", "https://static.example/user_center/common_protocal/service.html")
                navigator.withString("loadTitle", "用户协议")
                navigator.navigation(this@BindMobileNumberActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#3484FE")
                ds.isUnderlineText = false // 去掉下划线
            }
        }, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 隐私政策
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val navigator = TheRouter.build("http://zenvetia.com/webview")
                navigator.withString("loadUrl", "https://static.example/user_center/common_protocal/privacy.html")
                navigator.withString("loadTitle", "隐私协议")
                navigator.navigation(this@BindMobileNumberActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#3484FE")
                ds.isUnderlineText = false // 去掉下划线
            }
        }, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without this movement method the two spans here would not respond to taps.
        mTvRule.movementMethod = LinkMovementMethod.getInstance()
        mTvRule.highlightColor = Color.parseColor("#00000000")
        mTvRule.text = builder
    }
}
