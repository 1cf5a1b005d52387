package app.user.api

import androidx.lifecycle.LiveData
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.user.body.LogoutDody
import com.zenvetia.skiff.user.body.RidBody
import com.zenvetia.skiff.user.body.UpdatePersonalInfoDody
import com.zenvetia.skiff.user.body.UserInfoDody
import com.zenvetia.skiff.user.response.HeadImgUploadResponse
import com.zenvetia.skiff.user.response.UserInfoResponse
import j.w
import l.y.a_2
import l.y.k_2
import l.y.l_2
import l.y.o
import l.y.q

/**
 * Every call returns LiveData<BaseResponse<...>>. Unit marks endpoints whose reply carries no
 * data.
 */
interface UserApi {
    @k_2("Content-Type: application/json;charset=UTF-8")
    @o("/course-app/api/v1/user/logout")
    fun logout(@a_2 dody: LogoutDody): LiveData<BaseResponse<Unit>>

    @k_2("Content-Type: application/json;charset=UTF-8")
    @o("/course-app/api/v1/push/bindRid")
    fun bindRid(@a_2 dody: RidBody): LiveData<BaseResponse<Unit>>

    /**
     * This is the only endpoint without the JSON Content-Type header. Its body is a w.c value
     * rather than a body class.
     */
    @o("/course-app/api/v1/user/headImgUpload")
    @l_2
    fun uploadAvatar(@q body: w.c): LiveData<BaseResponse<HeadImgUploadResponse>>

    @k_2("Content-Type: application/json;charset=UTF-8")
    @o("/course-app/api/v1/user/getBaseInfo")
    fun fetchUserInfo(@a_2 dody: UserInfoDody): LiveData<BaseResponse<UserInfoResponse>>

    @k_2("Content-Type: application/json;charset=UTF-8")
    @o("/course-app/api/v1/user/updatePersonalInfo")
    fun updatePersonalInfo(@a_2 dody: UpdatePersonalInfoDody): LiveData<BaseResponse<Unit>>
}
