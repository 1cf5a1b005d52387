package app.download

import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import f.b.a.c.a.k.b.a_2
import f.b.a.c.a.k.b.b

open class DownloadItem() : a_2() {
    //课程名
    var title: String? = null
    /**
     * Every field starts null; the bind functions skip progress while mediaInfo is null.
     */
    var url:String? =null
    var filePath:String? =null
    var coverUrl:String? =null
    var taskId:Long? =null
    var mediaInfo:TXVodDownloadMediaInfo? =null

    /**
     * Always null, unlike CourseSectionNode, which returns its list.
     */
    override fun a(): List<b>? {
        return null
    }
}
