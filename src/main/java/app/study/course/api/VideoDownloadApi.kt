/*
 * Declares a suspending GET for the HLS video-on-demand download configuration; it passes the
 * caller's token unchanged as the Authorization header and must be called from a coroutine.
 */
package app.study.course.api

import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.study.response.VideoDownloadConfigResponse
import retrofit2.http.GET
import retrofit2.http.Header

interface VideoDownloadApi {

    /**
     * 点播下载
     */
    @GET("/v1/api/vod/download/hls")
    suspend fun getDownloadConfig(
        @Header("Authorization") token: String
    ): BaseResponse<VideoDownloadConfigResponse>

}
