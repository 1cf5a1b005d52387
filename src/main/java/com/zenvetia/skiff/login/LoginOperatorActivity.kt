/*
 * Shows the operator login layout. Any other behaviour comes from BaseActivity or the layout
 * itself.
 */
package com.zenvetia.skiff.login

import android.os.Bundle

import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity

/**
 * 运营商登录页
 */
class LoginOperatorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_operator)
    }
}
