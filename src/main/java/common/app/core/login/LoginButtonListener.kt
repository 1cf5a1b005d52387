/*
 * Keeps the login screen's code and mobile inputs, protocol checkbox, activity and verify-code
 * view model as constructor state, so that one listener instance can pass the same objects along
 * on every click.
 */
package common.app.core.login

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.zenvetia.skiff.login.LoginMobileNumberActivity
import user.login.VerifyCodeViewModel

/**
 * The login button of LoginMobileNumberActivity: hands the click to its companion's onLoginClick.
 */
class LoginButtonListener(
    private val etInputVerifyCode: EditText,
    private val etMobileNumberInput: EditText,
    private val activity: LoginMobileNumberActivity,
    private val cbLoginProtocol: CheckBox,
    private val loginViewModel: VerifyCodeViewModel,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The argument order must match onLoginClick's parameter list, with the clicked view
        // passed last.
        LoginMobileNumberActivity.onLoginClick(etInputVerifyCode, etMobileNumberInput, activity, cbLoginProtocol, loginViewModel, v)
    }
}
