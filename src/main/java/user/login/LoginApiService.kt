package user.login

import androidx.lifecycle.LiveData
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.login.body.VerificationCodBody
import g.h_2
import l.y.a_2
import l.y.k_2
import l.y.o
import unnamed.LoginBody
import unnamed.LoginResponse

/**
 * Both calls return LiveData; callers get the result by observing it, as LoginHelper.login does
 * with the activity as owner.
 */
interface LoginApiService {
    /**
     * 登录接口
     */
    @k_2("Content-Type: application/json;charset=UTF-8")
    @o("/course-app/api/v1/user/login")
    fun login(@a_2 loginBody: LoginBody?): LiveData<BaseResponse<LoginResponse>>


    /**
     * 发送验证码
     */
    @k_2("Content-Type: application/json;charset=UTF-8")
    @o("/course-app/api/v1/user/sendVerificationCode")
    fun sendVerificationCode(@a_2 verificationCodBody: VerificationCodBody?): LiveData<BaseResponse<h_2>>

}
