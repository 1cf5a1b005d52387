/*
 * Shows a two-level list: CourseSectionNode rows are full-span headers and lesson rows sit under
 * them, each kind drawn by its own provider. On construction the adapter registers itself with the
 * application as a video download listener, so every download event reaches its five callbacks.
 * Each callback walks the sections in order and finds the first lesson whose coverUrl equals the
 * event's fileId. It stores the new media info on that lesson and, when the lesson currently has a
 * holder, rebinds that row.
 */
package com.zenvetia.skiff.download

import android.app.Activity
import android.text.TextUtils
import android.widget.TextView
import app.download.CourseSectionNode
import app.download.DownloadNodeAdapter
import app.download.DownloadChildProvider
import app.download.DownloadItem
import app.download.DownloadRootProvider
import app.download.DownloadingItem
import app.download.bindDownloadItem
import app.download.bindDownloadStatusItem
import app.screen.Logger
import app.screen.SizeFormatter
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseApplication
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import com.chad.library.adapter.base.entity.node.BaseNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VideoDownloadAdapter(activity: Activity) : DownloadNodeAdapter(), BaseApplication.OnVideoDownloadListener {

    init {
        addFullSpanNodeProvider(DownloadRootProvider())
        addNodeProvider(DownloadChildProvider(activity, this))


        // Because registration happens in init, events can arrive before setNewInstance fills
        // data; the empty checks in the callbacks return early in that case.
        BaseApplication.getInstance()?.addDownloadListener(this)
    }

    /**
     * item type
     * 0标题 1下载子项
     */
    override fun getItemType(data: List<BaseNode>, position:Int):Int{
        // Sections map to 0, DownloadItem lessons to 1 and any other node to -1.
        return when(data[position]){
            is CourseSectionNode -> 0
            is DownloadItem -> 1
            else -> -1
        }
    }

    override fun onDownloadError(mediaInfo: TXVodDownloadMediaInfo, code: Int, reason: String) {
        for(node in data){
            // return@forEach only skips the current lesson, so finish turns the rest of this
            // section's iterations into no-ops and lets the outer loop break after the first
            // match.
            var finish = false
            node.childNode?.forEach {
                if (finish) return@forEach
                // The cast throws ClassCastException if a section holds a child that is not a
                // DownloadingItem.
                it as DownloadingItem
                if (it.coverUrl == mediaInfo.dataSource.fileId) {
                    it.mediaInfo = mediaInfo

                    val holder = it.holder
                    if(holder != null) {
                        // Rebinds the status views to show the failed state; the error code and
                        // reason are not used.
                        bindDownloadStatusItem(it, holder)
                    }

                    // 找到匹配的即结束
                    finish = true
                    return@forEach
                }
            }

            if(finish) break
        }
    }

    override fun onDownloadFinish(mediaInfo: TXVodDownloadMediaInfo) {
        for(node in data){
            var finish = false
            node.childNode?.forEach {
                if (finish) return@forEach
                it as DownloadingItem
                if (it.coverUrl == mediaInfo.dataSource.fileId) {
                    it.mediaInfo = mediaInfo
                    val holder = it.holder
                    if(holder != null) {
                        // Only this callback posts the rebind to the main thread through a
                        // coroutine; the other callbacks bind on whatever thread calls them.
                        GlobalScope.launch(Dispatchers.Main) {
                            bindDownloadStatusItem(it, holder)
                        }
                    }
                    // 找到匹配的即结束
                    finish = true
                    return@forEach
                }
            }

            if(finish) break
        }
    }

    override fun onDownloadProgress(mediaInfo: TXVodDownloadMediaInfo) {

        if(data.isEmpty()) {
            return
        }

        for(node in data){
            var finish = false
            node.childNode?.forEach {
                if (finish) return@forEach
                it as DownloadingItem
                if (it.coverUrl == mediaInfo.dataSource.fileId) {
                    it.mediaInfo = mediaInfo

                    val holder = it.holder
                    if(holder != null) {
                        // 更新总大小字段
                        val size = it.mediaInfo?.size
                        if (size != null) {
                            val tvTotal =  holder.getView<TextView>(R.id.tv_video_total)
                            if(TextUtils.isEmpty(tvTotal.text)) {
                                tvTotal.text = SizeFormatter.format(size)
                            }
                        }
                        // Progress events rebind with bindDownloadItem rather than
                        // bindDownloadStatusItem.
                        bindDownloadItem(it, holder)
                    }

                    // 找到匹配的即结束
                    finish = true
                    return@forEach
                }
            }

            if(finish) break
        }
    }

    override fun onDownloadStart(mediaInfo: TXVodDownloadMediaInfo) {
        if(data.isEmpty()) {
            return
        }

        for(node in data){
            var finish = false
            node.childNode?.forEach {
                if (finish) return@forEach
                it as DownloadingItem
                if (it.coverUrl == mediaInfo.dataSource.fileId) {
                    it.mediaInfo = mediaInfo

                    val holder = it.holder
                    if(holder != null) {
                        bindDownloadStatusItem(it, holder)
                    }
                    // 找到匹配的即结束
                    finish = true
                    return@forEach
                }
            }

            if(finish) break
        }
    }

    override fun onDownloadStop(mediaInfo: TXVodDownloadMediaInfo) {
        Logger.logDebug("VideoDownload","暂停监听")
        if(data.isEmpty()) {
            return
        }

        for(node in data){
            var finish = false
            node.childNode?.forEach {
                if (finish) return@forEach
                it as DownloadingItem
                if (it.coverUrl == mediaInfo.dataSource.fileId) {
                    it.mediaInfo = mediaInfo

                    val holder = it.holder
                    if(holder != null) {
                        // Stop rebinds the status views the same way as start and error, differing
                        // only in the media info it stores.
                        bindDownloadStatusItem(it, holder)
                    }
                    // 找到匹配的即结束
                    finish = true
                    return@forEach
                }
            }

            if(finish) break
        }
    }


}
