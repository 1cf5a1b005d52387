// Stand-in for Tencent VOD's TXVodDownloadMediaInfo (com.tencent.rtmp.downloader): one download task's
// state as TXVodDownloadManager reports it. A plain class Gson can write and read (no-arg
// constructor, plain fields); the manager changes the fields from its download thread, so they are
// volatile.
package com.tencent.rtmp.downloader

class TXVodDownloadMediaInfo() {

    var dataSource: TXVodDownloadDataSource = TXVodDownloadDataSource()
        internal set

    /** 0 not started, 1 downloading, 2 stopped, 3 error, 4 finished. */
    @Volatile
    var downloadState: Int = STATE_INIT
        internal set

    /** 0..1. */
    @Volatile
    var progress: Float = 0f
        internal set

    /** Total size of the file in bytes. */
    @Volatile
    var size: Long = 0L
        internal set

    /** The downloaded file, set when the download finishes. */
    @Volatile
    var playPath: String? = null
        internal set

    val isDownloadFinished: Boolean
        get() = downloadState == STATE_FINISH

    internal constructor(dataSource: TXVodDownloadDataSource) : this() {
        this.dataSource = dataSource
    }

    companion object {
        const val STATE_INIT = 0
        const val STATE_START = 1
        const val STATE_STOP = 2
        const val STATE_ERROR = 3
        const val STATE_FINISH = 4
    }
}
