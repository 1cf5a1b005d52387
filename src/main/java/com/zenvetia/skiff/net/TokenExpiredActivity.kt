/*
 * Shows the token-expired layout, and a tap on its confirm button calls LogoutHelper.logout; the
 * screen does nothing else.
 */
package com.zenvetia.skiff.net

import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import app.user.LogoutHelper
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseActivity

class TokenExpiredActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_token_expired)

        findViewById<AppCompatButton>(R.id.btn_sure).setOnClickListener {
            LogoutHelper.logout()
        }
    }
}
