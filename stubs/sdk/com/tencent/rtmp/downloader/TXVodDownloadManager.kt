// Stand-in for Tencent VOD's TXVodDownloadManager (com.tencent.rtmp.downloader), the offline video
// downloader, which is not served here. It reaches no server. It keeps the download tasks of the
// process (one task per fileId + userName) and "downloads" on one background thread: a started task
// reports onDownloadStart, then STEPS progress steps of STEP_BYTES bytes each (a short sleep apart,
// each step appending that many bytes, made from the fileId, to the task's file), then
// onDownloadFinish with the file's path as playPath (under java.io.tmpdir, which is the app's cache
// dir on Android). stopDownload stops a running task at its next step and reports onDownloadStop;
// startDownload resumes a stopped task from the bytes already written. Tasks are not kept across
// restarts of the process, and the files are not video.
package com.tencent.rtmp.downloader

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TXVodDownloadManager private constructor() {

    // run is bumped by every start, stop and delete; a download thread keeps going only while its
    // run is the task's present one.
    private class Task(val info: TXVodDownloadMediaInfo) {
        var run = 0
    }

    private val lock = Any()
    private val tasks = LinkedHashMap<Pair<String?, String?>, Task>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TXVodDownload").apply { isDaemon = true }
    }

    @Volatile
    private var listener: ITXVodDownloadListener? = null

    fun setListener(listener: ITXVodDownloadListener?) {
        this.listener = listener
    }

    /** Adds a task for the source, or resumes its task; a running or finished task is left as is. */
    fun startDownload(source: TXVodDownloadDataSource): TXVodDownloadMediaInfo {
        val task: Task
        val run: Int
        synchronized(lock) {
            task = tasks.getOrPut(keyOf(source)) { Task(TXVodDownloadMediaInfo(source)) }
            val state = task.info.downloadState
            if (state == TXVodDownloadMediaInfo.STATE_START || state == TXVodDownloadMediaInfo.STATE_FINISH) {
                return task.info
            }
            task.info.downloadState = TXVodDownloadMediaInfo.STATE_START
            run = ++task.run
        }
        executor.execute { download(task, run) }
        return task.info
    }

    /** Stops the task of info's data source if it is running. */
    fun stopDownload(info: TXVodDownloadMediaInfo?) {
        info ?: return
        val task: Task
        synchronized(lock) {
            task = tasks[keyOf(info.dataSource)] ?: return
            if (task.info.downloadState != TXVodDownloadMediaInfo.STATE_START) return
            task.info.downloadState = TXVodDownloadMediaInfo.STATE_STOP
            task.run++
        }
        executor.execute { listener?.onDownloadStop(task.info) }
    }

    /** Removes the task of info's data source (stopping it) and its file; false if there is none. */
    fun deleteDownloadMediaInfo(info: TXVodDownloadMediaInfo?): Boolean {
        info ?: return false
        synchronized(lock) {
            val task = tasks.remove(keyOf(info.dataSource)) ?: return false
            task.run++
            fileOf(task.info.dataSource).delete()
        }
        return true
    }

    fun getDownloadMediaInfoList(): List<TXVodDownloadMediaInfo> = synchronized(lock) {
        tasks.values.map { it.info }
    }

    /** The same list, in property form. */
    val downloadMediaInfoList: List<TXVodDownloadMediaInfo>
        @JvmName("downloadMediaInfoList") get() = getDownloadMediaInfoList()

    private fun download(task: Task, run: Int) {
        val info = task.info
        val file = fileOf(info.dataSource)
        synchronized(lock) {
            if (task.run != run) return
            if (info.progress == 0f) file.delete()
            info.size = STEP_BYTES.toLong() * STEPS
        }
        listener?.onDownloadStart(info)
        val seed = (info.dataSource.fileId ?: "").toByteArray(Charsets.UTF_8)
        val chunk = ByteArray(STEP_BYTES) { if (seed.isEmpty()) 0 else seed[it % seed.size] }
        try {
            while (true) {
                Thread.sleep(STEP_MILLIS)
                val finished: Boolean
                synchronized(lock) {
                    if (task.run != run) return
                    file.parentFile?.mkdirs()
                    FileOutputStream(file, true).use { it.write(chunk) }
                    val done = file.length()
                    finished = done >= info.size
                    if (finished) {
                        info.progress = 1f
                        info.playPath = file.absolutePath
                        info.downloadState = TXVodDownloadMediaInfo.STATE_FINISH
                    } else {
                        info.progress = done.toFloat() / info.size
                    }
                }
                if (finished) {
                    listener?.onDownloadFinish(info)
                    return
                }
                listener?.onDownloadProgress(info)
            }
        } catch (e: IOException) {
            synchronized(lock) {
                if (task.run != run) return
                info.downloadState = TXVodDownloadMediaInfo.STATE_ERROR
            }
            listener?.onDownloadError(info, DOWNLOAD_PATH_ERROR, e.message)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private fun keyOf(source: TXVodDownloadDataSource) = Pair(source.fileId, source.userName)

    private fun fileOf(source: TXVodDownloadDataSource): File {
        val name = "${source.userName}_${source.fileId}".replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(System.getProperty("java.io.tmpdir"), "txvod_download"), "$name.dat")
    }

    companion object {
        /** Error code reported when the task's file cannot be written. */
        const val DOWNLOAD_PATH_ERROR = -5007

        private const val STEPS = 5
        private const val STEP_BYTES = 16 * 1024
        private const val STEP_MILLIS = 40L

        private val instance = TXVodDownloadManager()

        @JvmStatic
        fun getInstance(): TXVodDownloadManager = instance
    }
}
