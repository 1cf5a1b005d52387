/*
 * Declares the course service's Retrofit endpoints. Each one is a POST with a JSON content type,
 * and its reply is a BaseResponse delivered as LiveData, so the Retrofit instance that creates
 * this interface needs a call adapter that can return LiveData. Callers observe the returned
 * LiveData rather than awaiting a result. Calls that take a body object send it as the JSON
 * request; getCourseList and getSubscribeState send none.
 */
package app.study.course.api

import androidx.lifecycle.LiveData
import com.zenvetia.skiff.base.BaseListResponse
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.study.body.AllCourseBody
import com.zenvetia.skiff.study.body.CourseDetailBody
import com.zenvetia.skiff.study.body.PlayTokenBody
import com.zenvetia.skiff.study.body.SubscribeCourseBody
import com.zenvetia.skiff.study.response.AllCourseResponse
import com.zenvetia.skiff.study.response.CourseDetailResponse
import com.zenvetia.skiff.study.response.PlayTokenResponse
import com.zenvetia.skiff.study.response.SubscribeCourseStatResponse
import com.zenvetia.skiff.study.response.UserCourseResponse
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Payload nullability differs per call. The course list, the paged lessons and the subscribe state
 * are declared nullable inside BaseResponse, so observers must handle a null data field.
 * operateSubscribe carries no payload (Unit).
 */
interface CourseApi {

    /**
     * 获取用户的班课列表
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/course/getcourseList")
    fun getCourseList(): LiveData<BaseResponse<MutableList<UserCourseResponse>?>>

    /**
     * 退班约课
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/subscribe/operate")
    fun operateSubscribe(@Body courseBody: SubscribeCourseBody): LiveData<BaseResponse<Unit>>

    /**
     * 获取直播间信息
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/course/getCourseDetail")
    fun getCourseDetail(@Body courseBody: CourseDetailBody): LiveData<BaseResponse<CourseDetailResponse>>

    /**
     * 获取课程回放/直播token
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/third/room/getLoginToken")
    fun getLoginToken(@Body courseBody: PlayTokenBody): LiveData<BaseResponse<PlayTokenResponse>>

    /**
     * 分页获取所有课程
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/course/pageAllLesson")
    fun getAllLessons(@Body courseBody: AllCourseBody): LiveData<BaseResponse<BaseListResponse<AllCourseResponse>?>>

    /**
     * 获取感兴趣的课程
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/course-app/api/v1/subscribe/state")
    fun getSubscribeState(): LiveData<BaseResponse<SubscribeCourseStatResponse?>>

}
