/*
 * Retrofit endpoints for one-key login and verification code sending, each posting a JSON body.
 */
package user.login

import androidx.lifecycle.LiveData
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.login.body.VerificationCodBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import unnamed.LoginBody
import unnamed.LoginResponse

/**
 * Both methods return LiveData rather than a Call, so the Retrofit instance needs a call adapter
 * that produces LiveData.
 */
interface LoginApiService {
    /**
     * 登录接口
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/user/login")
    fun login(@Body loginBody: LoginBody?): LiveData<BaseResponse<LoginResponse>>


    /**
     * 发送验证码
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/user/sendVerificationCode")
    fun sendVerificationCode(@Body verificationCodBody: VerificationCodBody?): LiveData<BaseResponse<Unit>>

}
