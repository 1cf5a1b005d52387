/*
 * Runs the login and bind activities under Robolectric against a stub server started before each
 * test. The tests cover phone-number checks, the verification code button's countdown, the
 * protocol checkbox gate, and what SMS and one-key login store in KvStorage. What gets stored is
 * checked against TestSupport.backend's users and tokens maps. The helpers read the latest toast
 * and dialog from Robolectric's shadows, and started takes the class name of the next started
 * activity.
 */
package com.zenvetia.skiff.login

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.screen.KvStorage
import com.zenvetia.skiff.R
import com.zenvetia.skiff.main.MainActivity
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** SMS login, one-key login and the bind screens, run from their activities against the stub server. */
@RunWith(AppTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * setup takes the activity through create, start and resume; a given intent is delivered as
     * the activity's intent.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.codeButton() = findViewById<TextView>(R.id.tv_verification_code)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun dialogShowing() = ShadowDialog.getLatestDialog()?.isShowing == true
    /**
     * nextStartedActivity removes the intent it returns, so each call sees a later start, or null
     * if there is none.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun smsLoginStoresUserAndOpensMain() {
        val m = "13800000061"
        val a = open(LoginMobileNumberActivity::class.java)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_one_click_login).visibility) // no SIM operator
        a.type(R.id.et_mobile_number_input, m)
        a.click(R.id.tv_verification_code)
        // After a valid number, the button stops taking clicks and turns grey while the countdown
        // runs.
        assertFalse(a.codeButton().isClickable)
        assertEquals(Color.parseColor("#666666"), a.codeButton().currentTextColor)
        TestSupport.waitFor { toast() == "验证码短信发送成功，请注意查收。" }
        // The code the stub server issued for this number; the test needs it both to log in and to
        // build a code that is sure to be wrong.
        val code = StubServer.lastSmsCode(m)!!
        a.findViewById<CheckBox>(R.id.cb_login_protocol).isChecked = true
        // The chosen code always differs from the real one: if the server sent "000000" the test
        // types "111111", otherwise "000000".
        a.type(R.id.et_verification_code, if (code == "000000") "111111" else "000000")
        a.click(R.id.bt_login)
        // The fixed sleep gives the wrong-code request time to finish before the test checks that
        // nothing was stored.
        Thread.sleep(1000); TestSupport.waitFor { true }
        assertNull(KvStorage.kv.decodeString("user_token")) // a wrong code logs nobody in
        assertNull(started(a))
        a.type(R.id.et_verification_code, code)
        a.click(R.id.bt_login)
        // The nickname is used as the sign that the login response has been stored.
        TestSupport.waitFor { KvStorage.kv.decodeString("user_nickName") != null }
        val user = TestSupport.backend.users[m]!!
        // The stored token must map on the backend to the user created for this number, and the
        // stored id and mobile must match that user.
        assertEquals(user, TestSupport.backend.tokens[KvStorage.kv.decodeString("user_token")])
        assertEquals(user.id, KvStorage.kv.decodeLong("user_id"))
        assertEquals(m, KvStorage.kv.decodeString("user_mobile"))
        assertEquals(MainActivity::class.java.name, started(a))
    }

    @Test
    fun oneKeyLoginThroughOperatorToken() {
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A SIM operator, a line number and READ_PHONE_STATE are all set up before the screen
        // opens, and with them in place the one-click entry becomes visible.
        shadowOf(tm).setSimOperator("46000")
        shadowOf(tm).setLine1Number("13800000062")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val a = open(LoginMobileNumberActivity::class.java)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_one_click_login).visibility)
        a.click(R.id.tv_one_click_login)
        TestSupport.waitFor { a.isFinishing } // the auth page closed after login
        val user = TestSupport.backend.users["13800000062"]!!
        // The backend records loginType "0" for a user who signed in this way.
        assertEquals("0", user.loginType)
        assertEquals(user, TestSupport.backend.tokens[KvStorage.kv.decodeString("user_token")])
        assertEquals("13800000062", KvStorage.kv.decodeString("user_mobile"))
        assertEquals(MainActivity::class.java.name, started(a))
    }

    @Test
    fun bindScreens() {
        val login = open(LoginMobileNumberActivity::class.java)
        login.findViewById<CheckBox>(R.id.cb_login_protocol).isChecked = true
        login.click(R.id.iv_wechat)
        // With the box ticked, the WeChat button toasts and starts the bind screen.
        assertEquals("微信登录", toast())
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(BindMobileNumberActivity::class.java.name, intent.component?.className)
        // The bind screen opens with the very intent the login screen started.
        val bind = open(BindMobileNumberActivity::class.java, intent)
        assertEquals("绑定手机号", bind.findViewById<TextView>(R.id.tv_title_text).text.toString())
        bind.type(R.id.et_mobile_number_input, "13900000063")
        bind.type(R.id.et_verification_code, "123456")
        bind.findViewById<CheckBox>(R.id.cb_login_protocol).isChecked = true
        bind.click(R.id.bt_login)
        // Login on the bind screen reports success straight after the click, with no wait for the
        // server.
        assertEquals("登录成功", toast())
        val wechat = open(BindWechatActivity::class.java)
        wechat.click(R.id.tv_skip)
        assertEquals("跳过", toast())
        wechat.click(R.id.bt_bind_wechat)
        assertEquals("跳转微信绑定", toast())
        // The operator login screen shows exactly one child in its content view.
        assertTrue(open(LoginOperatorActivity::class.java).findViewById<android.view.ViewGroup>(android.R.id.content).childCount == 1)
        for (cls in listOf(BindMobileNumberActivity::class.java, BindWechatActivity::class.java, LoginOperatorActivity::class.java))
            app.packageManager.getActivityInfo(ComponentName(app, cls), 0) // throws when not in the manifest
    }

    /** The same checks on both number screens; a bad number neither greys the button nor sends a code. */
    @Test
    fun numberChecks() {
        for (a in listOf(open(LoginMobileNumberActivity::class.java), open(BindMobileNumberActivity::class.java))) {
            // Each pair is a bad number and its toast: empty, starting with 2, and only ten digits
            // long.
            for ((input, text) in listOf("" to "请输出手机号", "23800000064" to "手机号格式不正确", "1380000006" to "手机号格式不正确")) {
                ShadowToast.reset()
                a.type(R.id.et_mobile_number_input, input)
                a.click(R.id.tv_verification_code)
                // The input is the assertion message, so a failure names the case.
                assertEquals(input, text, toast())
                // A rejected number leaves the button clickable and keeps its label, so no
                // countdown has started.
                assertTrue(a.codeButton().isClickable)
                assertEquals("获取验证码", a.codeButton().text.toString())
            }
        }
    }

    /** Each second from "60秒" down to "1秒", then the button is back, clickable and blue, on both screens. */
    @Test
    fun countdownLabelsAndButtonReturn() {
        for ((a, m) in listOf(open(LoginMobileNumberActivity::class.java) to "13800000065", open(BindMobileNumberActivity::class.java) to "13800000066")) {
            a.type(R.id.et_mobile_number_input, m)
            a.click(R.id.tv_verification_code)
            // Advancing by zero runs the first tick, so the first label read is "60秒".
            TestSupport.advance(0)
            val labels = mutableListOf(a.codeButton().text.toString())
            // Sixty one-second steps add sixty labels, giving 61 in all: "60秒" down to "1秒", then
            // "获取验证码".
            repeat(60) { TestSupport.advance(1000); labels += a.codeButton().text.toString() }
            assertEquals((60 downTo 1).map { "${it}秒" } + "获取验证码", labels)
            assertTrue(a.codeButton().isClickable)
            // The colour goes back to blue together with the label.
            assertEquals(Color.parseColor("#FF268BF0"), a.codeButton().currentTextColor)
        }
    }

    /** Empty fields toast first; an unticked box shows the dialog and logs nobody in; confirming ticks it. */
    @Test
    fun protocolGate() {
        val m = "13800000067"
        TestSupport.post("user/sendVerificationCode", mapOf("mobile" to m)) // a good code, so a bypass would log in
        for (a in listOf(open(LoginMobileNumberActivity::class.java), open(BindMobileNumberActivity::class.java))) {
            val box = a.findViewById<CheckBox>(R.id.cb_login_protocol)
            ShadowDialog.reset(); ShadowToast.reset()
            a.type(R.id.et_mobile_number_input, m)
            // With only a number typed, the empty-field toast comes before any protocol dialog.
            a.click(R.id.bt_login)
            assertEquals("请输入手机号或验证码", toast())
            assertFalse(dialogShowing())
            a.type(R.id.et_verification_code, StubServer.lastSmsCode(m)!!)
            ShadowToast.reset()
            a.click(R.id.bt_login)
            // With both fields filled but the box unticked, the dialog appears and no toast is
            // shown.
            assertTrue(dialogShowing())
            assertNull(toast())
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
            // Cancelling leaves the box unticked.
            assertFalse(box.isChecked)
            a.click(R.id.bt_login)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_sure).performClick()
            // Confirming ticks the box and closes the dialog, but does not submit the login; the
            // user check at the end stays null.
            assertTrue(box.isChecked)
            assertFalse(dialogShowing())
        }
        val login = open(LoginMobileNumberActivity::class.java)
        login.click(R.id.iv_wechat) // WeChat is gated too
        assertTrue(dialogShowing())
        assertNull(started(login))
        // After waiting, no user exists for this number, so no path above logged anyone in.
        Thread.sleep(1000); TestSupport.waitFor { true }
        assertNull(TestSupport.backend.users[m])
    }
}
