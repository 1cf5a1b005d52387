// Stand-in for Aurora/JiGuang JVerification (cn.jiguang.verifysdk.api), the operator one-click
// sign-in SDK, which is not served here. It talks to no operator and shows no login page:
// - init(Context) makes isInitSuccess() true;
// - checkVerifyEnable(Context) is true only when the device reports a SIM operator
//   (TelephonyManager.getSimOperator() non-empty);
// - preLogin answers 7000 when init ran and verify is enabled, else 7001 with the reason;
// - loginAuth answers the VerifyListener with 6000 and a login token carrying the device's line
//   number (TelephonyManager.getLine1Number()), the operator being the SIM operator code
//   (MCC+MNC); with no number readable it answers 6001 and the reason;
// - dismissLoginAuthActivity reports the (unshown) page closed: onEvent(1, ..) to the
//   AuthPageEventListener last given to loginAuth, and code 0 to its callback.
// All answers come later on the main thread, never inside the call.
//
// Login token wire format (the backend stub decodes it):
//   "jv-" + Base64 URL-safe alphabet ('-' and '_'), no padding, no line breaks, of the line number's
//   UTF-8 bytes. Example: number "13800000000" -> "jv-MTM4MDAwMDAwMDA".
package cn.jiguang.verifysdk.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Base64

object JVerificationInterface {
    const val TOKEN_PREFIX = "jv-"

    private const val CODE_PRE_LOGIN_OK = 7000
    private const val CODE_PRE_LOGIN_FAIL = 7001
    private const val CODE_LOGIN_OK = 6000
    private const val CODE_LOGIN_FAIL = 6001
    private const val EVENT_AUTH_PAGE_CLOSED = 1

    @Volatile
    private var initSuccess = false

    @Volatile
    private var authPageListener: AuthPageEventListener? = null

    /** The config last given to setCustomUIWithConfig, or null. */
    @Volatile
    @JvmStatic
    var customUIConfig: JVerifyUIConfig? = null
        private set

    private fun postToMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    private fun telephony(context: Context): TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    @JvmStatic
    fun init(context: Context) {
        initSuccess = true
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initSuccess

    @JvmStatic
    fun checkVerifyEnable(context: Context): Boolean = !telephony(context)?.simOperator.isNullOrEmpty()

    @JvmStatic
    fun preLogin(context: Context, timeout: Int, listener: PreLoginListener) {
        val code: Int
        val content: String
        if (!initSuccess) {
            code = CODE_PRE_LOGIN_FAIL
            content = "sdk not initialized"
        } else if (!checkVerifyEnable(context)) {
            code = CODE_PRE_LOGIN_FAIL
            content = "no SIM operator reported"
        } else {
            code = CODE_PRE_LOGIN_OK
            content = "pre login success"
        }
        postToMain { listener.onResult(code, content) }
    }

    @JvmStatic
    fun setCustomUIWithConfig(config: JVerifyUIConfig) {
        customUIConfig = config
    }

    @JvmStatic
    fun loginAuth(
        context: Context,
        autoFinish: Boolean,
        listener: VerifyListener,
        authPageEventListener: AuthPageEventListener?,
    ) {
        authPageListener = authPageEventListener
        val tm = telephony(context)
        val operator = tm?.simOperator
        var failure = "no line number reported"
        val number = try {
            tm?.line1Number
        } catch (e: SecurityException) {
            failure = "line number not readable: ${e.message}"
            null
        }
        if (number.isNullOrEmpty()) {
            val reason = failure
            postToMain { listener.onResult(CODE_LOGIN_FAIL, reason, operator) }
        } else {
            val token = TOKEN_PREFIX + Base64.encodeToString(
                number.toByteArray(Charsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            postToMain { listener.onResult(CODE_LOGIN_OK, token, operator) }
        }
        if (autoFinish) {
            reportAuthPageClosed()
        }
    }

    @JvmStatic
    fun dismissLoginAuthActivity(needCloseAnim: Boolean, callback: RequestCallback<in String>?) {
        reportAuthPageClosed()
        postToMain { callback?.onResult(0, "dismiss login auth activity success") }
    }

    private fun reportAuthPageClosed() {
        val listener = authPageListener ?: return
        authPageListener = null
        postToMain { listener.onEvent(EVENT_AUTH_PAGE_CLOSED, "login activity closed.") }
    }
}
