package app.study.course.api

import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.study.response.VideoDownloadConfigResponse
import l.y.GET
import l.y.Header

interface VideoDownloadApi {

    /**
     * 点播下载
     */
    @GET("/v1/api/vod/download/hls")
    suspend fun getDownloadConfig(
        @Header("Authorization") token: String
    ): BaseResponse<VideoDownloadConfigResponse>

}
