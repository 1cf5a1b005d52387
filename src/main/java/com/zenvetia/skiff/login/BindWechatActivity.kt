/*
 * Shows a screen offering to bind WeChat or skip. onCreate wires the skip text and the bind button
 * to companion handlers, each of which only shows a toast and navigates nowhere.
 */
package com.zenvetia.skiff.login

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity
import common.ui.toast.ToastUtil

class BindWechatActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById lookups below, or they find nothing.
        setContentView(R.layout.activity_bind_wechat)
        val mTvSkip: TextView = findViewById(R.id.tv_skip)
        val bWechatBind: Button = findViewById<AppCompatButton>(R.id.bt_bind_wechat)
        mTvSkip.setOnClickListener {
            onSkipClick(it)
        }
        bWechatBind.setOnClickListener {
            onBindWechatClick(it)
        }
    }


    companion object {
        fun onSkipClick(view: View) {
            ToastUtil.showToast("跳过")
        }

        fun onBindWechatClick(view: View) {
            ToastUtil.showToast("跳转微信绑定")
        }
    }
}
