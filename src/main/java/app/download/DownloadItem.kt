/*
 * Leaf node of the download tree holding a video's title, URLs, path, task id and download record.
 */
package app.download

import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

open class DownloadItem() : BaseExpandNode() {
    //课程名
    var title: String? = null
    var url:String? =null
    var filePath:String? =null
    var coverUrl:String? =null
    var taskId:Long? =null
    var mediaInfo:TXVodDownloadMediaInfo? =null

    /**
     * Null means the item has no children.
     */
    override val childNode: MutableList<BaseNode>? get() {
        return null
    }
}
