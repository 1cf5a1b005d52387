// Stand-in for Tencent VOD's ITXVodDownloadListener (com.tencent.rtmp.downloader): the download events
// of TXVodDownloadManager. The stand-in manager calls it on its own download thread.
package com.tencent.rtmp.downloader

interface ITXVodDownloadListener {
    fun onDownloadStart(mediaInfo: TXVodDownloadMediaInfo?)
    fun onDownloadProgress(mediaInfo: TXVodDownloadMediaInfo?)
    fun onDownloadStop(mediaInfo: TXVodDownloadMediaInfo?)
    fun onDownloadFinish(mediaInfo: TXVodDownloadMediaInfo?)
    fun onDownloadError(mediaInfo: TXVodDownloadMediaInfo?, error: Int, reason: String?)
}
