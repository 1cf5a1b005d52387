/*
 * Runs the resend countdown for a verification code and publishes each second's label, then a
 * ready state, through countDownState.
 */
package user.login

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.RetrofitClient
import app.user.api.UserApi

class VerifyCodeViewModel : ViewModel() {

    private val mutableCountDownState: MutableLiveData<CodeState> = MutableLiveData()

    val countDownState: LiveData<CodeState>
        get() = mutableCountDownState

    fun startCountDown() {
        // The first call builds and starts a 60 second timer with one second ticks; later calls
        // cancel and restart the same timer, so the count goes back to 60.
        if (countDownTimer == null) {
            countDownTimer = object : CountDownTimer(countDownMillis, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // The -1 and +1 make the label run 60 to 1 rather than 59 to 0. For example,
                    // 60_000 or 59_400 ms give 59 + 1, so "60秒"; 1_000 or 400 ms give "1秒".
                    val sec = ((millisUntilFinished - 1) / 1000) % 60 + 1
                    // postValue works from any thread; only the latest pending value reaches
                    // observers.
                    mutableCountDownState.postValue(CodeState.Counting("${sec}秒"))
                }

                override fun onFinish() {
                    mutableCountDownState.postValue(CodeState.Ready)
                }
            }.start()
        } else {
            countDownTimer?.cancel()
            countDownTimer?.start()
        }
    }

    override fun onCleared() {
        // Cancelling stops ticks from posting after the ViewModel is gone.
        countDownTimer?.cancel()
    }

    val loginApi = RetrofitClient.create(LoginApiService::class.java)
    val userApi = RetrofitClient.create(UserApi::class.java)

    private val countDownMillis: Long = 60 * 1000L
    private var countDownTimer: CountDownTimer? = null
}
