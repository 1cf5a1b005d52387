/*
 * Binds a download entry's SDK state to its list row: progress feeds the seekbar, and download
 * state picks the status icon and the finished hint. bindDownloadItem and bindDownloadStatusItem
 * only forward to the matching binder.
 */
package app.download

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.screen.Logger
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import com.zenvetia.skiff.R

fun bindDownloadItem(item: DownloadItem, holder: BaseViewHolder) {
    bindProgress(item, holder)
}


fun bindDownloadStatusItem(item: DownloadingItem, holder: BaseViewHolder) {
    bindDownloadStatus(item, holder)
}

fun bindProgress(item: DownloadItem, holder: BaseViewHolder) {
    // Nothing is touched when the item has no mediaInfo.
    item.mediaInfo?.let {
        val progress = it.progress
        holder.getView<ProgressBar>(R.id.seekbar).apply {
            // The bar shows only while the download is unfinished; a finished one hides it.
            if (item.mediaInfo?.isDownloadFinished != true) {
                visibility = View.VISIBLE
                // Progress is taken as a fraction: 0.425 becomes 42.5, and toInt truncates it to
                // 42.
                val percent = progress * 100
                Logger.logDebug("jdoe", "一直在刷新:$percent")
                setProgress(percent.toInt())
            } else visibility = View.GONE
        }
    }
}

fun bindDownloadStatus(item: DownloadingItem, holder: BaseViewHolder) {
    val state = item.mediaInfo?.downloadState
    val ivDownloadStatus: ImageView =
        holder.getView<ImageView>(R.id.iv_video_download_status)
    Logger.logDebug("jdoe", "视频当前状态: $state")
    when (state) {
        // Idle, stopped and failed downloads all show the play icon; a running one shows pause.
        TXVodDownloadMediaInfo.STATE_INIT, TXVodDownloadMediaInfo.STATE_STOP, TXVodDownloadMediaInfo.STATE_ERROR -> {
            if (ivDownloadStatus.visibility != View.VISIBLE) ivDownloadStatus.visibility =
                View.VISIBLE
            ivDownloadStatus.setBackgroundResource(R.mipmap.video_item_download_play_ic)
            holder.setGone(R.id.tv_download_hint, true)
        }
        TXVodDownloadMediaInfo.STATE_START -> {
            if (ivDownloadStatus.visibility != View.VISIBLE) ivDownloadStatus.visibility =
                View.VISIBLE
            ivDownloadStatus.setBackgroundResource(R.mipmap.video_item_download_pause_ic)
            holder.setGone(R.id.tv_download_hint, true)
        }
        // A finished download hides the icon and seekbar and shows the hint instead.
        TXVodDownloadMediaInfo.STATE_FINISH -> {
            ivDownloadStatus.visibility = View.GONE
            holder.setGone(R.id.seekbar, true)
            holder.setGone(R.id.tv_download_hint, false)
        }
        else -> {

        }
    }
}
