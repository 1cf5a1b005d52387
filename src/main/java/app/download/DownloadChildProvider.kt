/*
 * Binds and handles the child rows of the download list, one row per video. convert keeps the
 * holder in the item and fills in the name, total size and status. A click on the status icon
 * starts or stops that download through the application's download manager. A click on a finished
 * row opens the player with the cover url. A long click shows a popup whose delete entry opens a
 * confirm dialog, and DeleteConfirmListener handles that dialog.
 */
package app.download

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.View
import app.screen.SizeFormatter
import app.screen.dialog.ConfirmDialog
import app.ui.popup.ActionPopup
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseApplication
import com.zenvetia.skiff.download.VideoDownloadActivity
import com.zenvetia.skiff.download.VideoDownloadAdapter
import com.therouter.TheRouter
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo

class DownloadChildProvider(
    private val activity: Activity,
    adapter: VideoDownloadAdapter
) :
    DownloadProviderBase() {
    /**
     * Registers the row for long clicks and the status icon for clicks, so the adapter routes them
     * to onChildLongClick and onChildClick.
     */
    init {
        addChildLongClickViewIds(R.id.cl_video_child)
        addChildClickViewIds(R.id.iv_video_download_status)
    }
    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        // 直接播放
        super.onClick(helper, view, data, position)
        data as DownloadingItem
        data.mediaInfo?.let {
            // Only finished downloads open the player; a click on a row that is still downloading
            // does nothing here.
            if (it.isDownloadFinished) {
                val nav = TheRouter.build("http://zenvetia.com/videoDownloadPlayActivity")
                nav.withString("field", data.coverUrl)
                nav.navigation()
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        // Recycling is off because the item keeps this holder in downloadItem.holder; a reused holder
        // would then belong to another item.
        helper.setIsRecyclable(false)
        val downloadItem = item as DownloadingItem
        downloadItem.holder = helper
        helper.setText(R.id.tv_course_name, downloadItem.filePath)

        // Total size is set only when media info exists; otherwise the size text is not touched in
        // this bind.
        downloadItem.mediaInfo?.let {
            val totalSize = it.size
            val totalSizeText = SizeFormatter.format(totalSize)
            helper.setText(R.id.tv_video_total, totalSizeText)
        }

        bindDownloadItem(downloadItem, helper)
        bindDownloadStatusItem(downloadItem, helper)
    }

    /**
     * Type 1 marks child rows; DownloadRootProvider uses 0 for the course header rows.
     */
    override val itemViewType: Int
        get() {
            return 1
        }

    override val layoutId: Int
        get() {
            return R.layout.item_video_download_child
        }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)
        when (view.id) {
            R.id.iv_video_download_status -> {
                data as DownloadingItem
                data.mediaInfo?.let {
                    // 根据下载状态开始或停止下载
                    val downloadStatus = it.downloadState
                    // The init, error and stop states restart the download from the media's data
                    // source, then return.
                    if (downloadStatus == TXVodDownloadMediaInfo.STATE_INIT || downloadStatus == TXVodDownloadMediaInfo.STATE_ERROR || downloadStatus == TXVodDownloadMediaInfo.STATE_STOP) {
                        val dataSource = data.mediaInfo!!.dataSource
                        BaseApplication.instance?.downloadManager?.startDownload(dataSource)
                        return
                    }
                    // From here only the started state goes on to a stop; any other state leaves
                    // the download as it is.
                    if (downloadStatus != TXVodDownloadMediaInfo.STATE_START) {
                        return
                    }
                    BaseApplication.instance?.downloadManager?.stopDownload(data.mediaInfo)
                }
            }
        }
    }

    override fun onChildLongClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int): Boolean {
        Log.e("DownloadChild", "onChildLongClick ${position}")

        val popup = ActionPopup(this.activity)
        popup.setItems("删除")
        popup.setItemClickListener(object : ActionPopup.ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val deleteDialog: ConfirmDialog = ConfirmDialog(this@DownloadChildProvider.activity)
                deleteDialog.setDialogText("确认要删除吗","null","删除","取消")
                deleteDialog.setButtonTextColors(
                    Color.parseColor("#F3475C"),Color.parseColor("#165DFF")
                )
                deleteDialog.listener =
                    DeleteConfirmListener(popup, data,this@DownloadChildProvider ,deleteDialog)
                deleteDialog.show()
            }
        })
        val activity = this.activity
        // The popup is shown only inside VideoDownloadActivity, placed at its last touch point; in
        // other activities the long click shows nothing.
        if (activity is VideoDownloadActivity) {
            popup.updateTouchAndShow(activity.touchPoint)
        }

        // Returns false, so the long click is not reported as consumed.
        return false
    }
}
