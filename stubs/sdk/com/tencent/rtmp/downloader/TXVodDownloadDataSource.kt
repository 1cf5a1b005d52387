// Stand-in for Tencent VOD's TXVodDownloadDataSource (com.tencent.rtmp.downloader): what to download
// (a VOD file of an app, its quality and play signature) and for which user. Plain data; the no-arg
// constructor is for Gson.
package com.tencent.rtmp.downloader

class TXVodDownloadDataSource(
    val appId: Int,
    val fileId: String?,
    val quality: Int,
    val pSign: String?,
    val userName: String?,
) {
    constructor() : this(0, null, 0, null, null)
}
