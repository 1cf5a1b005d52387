/*
 * Declares the Retrofit endpoints for user logout, push registration binding, avatar upload,
 * profile fetch and profile update. Each method returns LiveData wrapping a BaseResponse, so the
 * Retrofit instance needs a call adapter that produces LiveData. Paths begin with a slash, so
 * Retrofit resolves them against the host of the base URL and ignores any path in it. JSON bodies
 * are serialized by whichever converter that instance registers.
 */
package app.user.api

import androidx.lifecycle.LiveData
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.user.body.LogoutDody
import com.zenvetia.skiff.user.body.RidBody
import com.zenvetia.skiff.user.body.UpdatePersonalInfoDody
import com.zenvetia.skiff.user.body.UserInfoDody
import com.zenvetia.skiff.user.response.HeadImgUploadResponse
import com.zenvetia.skiff.user.response.UserInfoResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UserApi {
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/user/logout")
    fun logout(@Body dody: LogoutDody): LiveData<BaseResponse<Unit>>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/push/bindRid")
    fun bindRid(@Body dody: RidBody): LiveData<BaseResponse<Unit>>

    /**
     * This is the only endpoint without the JSON Content-Type header. Its body is a MultipartBody.Part value
     * rather than a body class.
     */
    @POST("/course-app/api/v1/user/headImgUpload")
    @Multipart
    fun uploadAvatar(@Part body: MultipartBody.Part): LiveData<BaseResponse<HeadImgUploadResponse>>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/user/getBaseInfo")
    fun fetchUserInfo(@Body dody: UserInfoDody): LiveData<BaseResponse<UserInfoResponse>>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/user/updatePersonalInfo")
    fun updatePersonalInfo(@Body dody: UpdatePersonalInfoDody): LiveData<BaseResponse<Unit>>
}
