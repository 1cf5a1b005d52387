/*
 * Exercises the download screen with Robolectric: saving the download cache and reading it back
 * through both loaders, linking downloader reports to rows, routing progress and finish events to
 * rows, deleting lessons and whole groups, the status icon for each download state, and size
 * formatting. info builds a TXVodDownloadMediaInfo from JSON through Gson, so a test can feed any
 * state, progress and size straight to the adapter. Each test that opens the screen saves the
 * cache first and then calls open, so the rows reflect that cache. Row checks compare each row's
 * visible texts.
 */
package com.zenvetia.skiff.download

import com.zenvetia.skiff.testing.texts
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadingItem
import app.download.bindDownloadStatus
import app.screen.KvStorage
import app.screen.SizeFormatter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.tencent.rtmp.downloader.TXVodDownloadManager
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo
import com.zenvetia.skiff.R
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Gives the list a 360 by 2400 dp window, tall enough to lay out every row these tests look up.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class DownloadRulesTest {
    /**
     * The downloader is a singleton, so reports started here are the same objects the screen later
     * finds in getDownloadMediaInfoList.
     */
    private val mgr = TXVodDownloadManager.getInstance()
    /**
     * Resource entry names that bg returns for the status icon: play for states 0, 2 and 3, pause
     * for state 1 (see the table in statusIconFollowsTheDownloadState).
     */
    private val play = "video_item_download_play_ic"
    private val pause = "video_item_download_pause_ic"

    /** A downloader report in the given state, from its JSON form. */
    private fun info(fileId: String, state: Int, progress: Float = 0f, size: Long = 0) = Gson().fromJson(
        """{"dataSource":{"fileId":"$fileId","userName":"u"},"downloadState":$state,"progress":$progress,"size":$size}""",
        TXVodDownloadMediaInfo::class.java)

    /**
     * Advancing the clock by 100 ms after setup lets work the screen posted while creating run
     * before the test inspects the list.
     */
    private fun open(): VideoDownloadActivity =
        Robolectric.buildActivity(VideoDownloadActivity::class.java).setup().get().also { TestSupport.advance(100) }

    @Test
    fun cacheIsWrittenAndReadBackByBothLoaders() {
        // Both loaders must start empty, so this test depends on a fresh store for each test.
        assertTrue(KvStorage.loadDownloadCache().isEmpty() && KvStorage.loadDownloadCacheEntries().isEmpty())
        // From the entries loader's view, the arguments land as title "Android 进阶班", url "1021",
        // filePath "组件与生命周期", coverUrl "528589079101" and taskId 2001, as the assertion below
        // shows.
        val android = cached("1021", "Android 进阶班", "组件与生命周期", "528589079101", 2001)
            .apply { mediaInfo = info("528589079101", 4, 1f, 81920) }
        // linkedMapOf keeps insertion order, and the loaders must keep it too: "1021" comes back
        // before "1011".
        KvStorage.saveDownloadCache(linkedMapOf("1021" to listOf(android), kotlin(1, 2)))

        val full = KvStorage.loadDownloadCache()
        assertEquals(listOf("1021", "1011"), full.keys.toList())
        assertEquals(listOf(1001L, 1002L), full["1011"]!!.map { it.taskId })
        // The full loader keeps the attached downloader report, down to its size.
        assertEquals(81920L, full["1021"]!!.single().mediaInfo!!.size)
        val entries = KvStorage.loadDownloadCacheEntries()
        assertEquals(listOf("1021", "1011"), entries.keys.toList())
        // The entries loader returns the same fields but no downloader report, so mediaInfo is
        // null even though one was saved.
        assertEquals(listOf("Android 进阶班", "1021", "组件与生命周期", "528589079101", 2001L, null),
            entries["1021"]!!.single().run { listOf(title, url, filePath, coverUrl, taskId, mediaInfo) })
        assertEquals(listOf("环境搭建与第一个程序", "变量、类型与空安全"), entries["1011"]!!.map { it.filePath })
    }

    @Test
    fun onlyTheCurrentAccountsDownloadsAreLinkedToRows() {
        TestSupport.loginAs("13800000103")
        mgr.startDownload(source("528589079004", "another-account"))
        // Only this report belongs to the signed-in account; it is stopped at once but stays the
        // same object.
        val mine = mgr.startDownload(source("528589079004", user())).also { mgr.stopDownload(it) }
        mgr.startDownload(source("528589079005", "another-account"))
        settleDownloads() // rows follow any account's events by file id; only the opening link is filtered
        KvStorage.saveDownloadCache(linkedMapOf(kotlin(4, 5)))
        // The cache holds one course, so the adapter's data is a single group whose children are
        // the lesson rows.
        val rows = open().videoDownloadAdapter.data.single().childNode!!.map { it as DownloadingItem }
        // The row for file 528589079004 is linked to the current account's report and not to the
        // other account's earlier one.
        assertSame(mine, rows[0].mediaInfo)
        // File 528589079005 was only downloaded under another account, so its row starts with no
        // report.
        assertNull(rows[1].mediaInfo)
    }

    @Test
    fun downloaderEventsReachOnlyTheRowOfTheirFile() {
        settleDownloads()
        KvStorage.saveDownloadCache(linkedMapOf(kotlin(1, 2)))
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Clicking the course header expands its lesson rows; the clock then advances so they get
        // laid out.
        rv.row("Kotlin 入门班").performClick()
        TestSupport.advance(100)
        val adapter = a.videoDownloadAdapter
        // Events go straight to the adapter, which acts as the download listener, with no real
        // download running.
        adapter.onDownloadStart(info("528589079002", 1))
        // A progress of 0.375 shows as 37 on the bar, and a size of 81920 bytes shows as "80.00KB"
        // (81920 / 1024 = 80).
        adapter.onDownloadProgress(info("528589079002", 1, 0.375f, 81920))
        val second = rv.row("变量、类型与空安全")
        assertEquals(listOf("变量、类型与空安全", "80.00KB"), texts(second))
        assertEquals(37, second.findViewById<ProgressBar>(R.id.seekbar).progress)
        assertEquals(pause, bg(second.findViewById(R.id.iv_video_download_status)))
        // State 4 marks the download as finished; the row then gains the "下载完成" hint and loses its
        // status icon.
        adapter.onDownloadFinish(info("528589079002", 4, 1f, 81920))
        TestSupport.advance(100)
        assertEquals(listOf("变量、类型与空安全", "80.00KB", "下载完成"), texts(second))
        // The other lesson's row still shows only its title, so the events changed only the row
        // whose file id matched.
        assertEquals(listOf("环境搭建与第一个程序"), texts(rv.row("环境搭建与第一个程序")))
    }

    @Test
    fun deleteFromAGroupOfSeveralThenOfOne() {
        TestSupport.loginAs("13800000104")
        val first = mgr.startDownload(source("528589079001", user()))
        val second = mgr.startDownload(source("528589079002", user()))
        // Both downloads must be finished before the screen opens, so the rows show finished
        // state.
        TestSupport.waitFor { first.isDownloadFinished && second.isDownloadFinished }
        KvStorage.saveDownloadCache(linkedMapOf(kotlin(1, 2)))
        val rv = open().findViewById<RecyclerView>(R.id.recycler_view)
        rv.row("Kotlin 入门班").performClick()
        TestSupport.advance(100)

        rv.delete("环境搭建与第一个程序")
        // The group header stays while one of its lessons remains.
        assertEquals(listOf(listOf("Kotlin 入门班"), listOf("变量、类型与空安全", "80.00KB", "下载完成")), rv.rows())
        // The saved cache now holds only the remaining lesson, identified here by its coverUrl,
        // which carries the file id.
        assertEquals(listOf("528589079002"), KvStorage.loadDownloadCache()["1011"]!!.map { it.coverUrl })
        // Deleting a row also removes that file's report from the downloader and leaves the other
        // one in place.
        assertTrue(mgr.getDownloadMediaInfoList().none { it === first } && mgr.getDownloadMediaInfoList().any { it === second })
        rv.delete("变量、类型与空安全")
        // Once the last lesson is removed, the group disappears and the single placeholder row
        // "暂无下载课程" is shown.
        assertEquals(listOf(listOf("暂无下载课程")), rv.rows())
        // The course key stays in the saved cache, with an empty list.
        assertEquals(emptyList<Any>(), KvStorage.loadDownloadCache()["1011"])
        assertTrue(mgr.getDownloadMediaInfoList().none { it === second })
    }

    @Test
    fun statusIconFollowsTheDownloadState() {
        val expected = listOf(0 to play, 1 to pause, 2 to play, 3 to play, 4 to null)
        for ((state, icon) in expected) {
            // A fresh holder for each state keeps one state's binding from leaking into the next
            // check.
            val holder = BaseViewHolder(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.item_video_download_child, null))
            val iv = holder.getView<View>(R.id.iv_video_download_status)
            // start from what another state leaves
            iv.setBackgroundResource(if (state == 1) R.mipmap.video_item_download_play_ic else R.mipmap.video_item_download_pause_ic)
            iv.visibility = View.GONE
            // The hint also starts opposite to what is expected (gone only for state 4), so the
            // binding has to change it.
            holder.setGone(R.id.tv_download_hint, state == 4)
            bindDownloadStatus(DownloadingItem().apply { mediaInfo = info("f", state) }, holder)
            // A null expectation means the icon must not be visible, which is the case only for
            // state 4.
            assertEquals("state $state", icon, if (iv.visibility == View.VISIBLE) bg(iv) else null)
            assertEquals("state $state", state == 4, holder.getView<View>(R.id.tv_download_hint).visibility == View.VISIBLE)
        }
    }

    @Test
    fun sizesAreFormattedInBinarySteps() {
        // Steps are powers of 1024, with two decimals from KB up and GB as the largest unit: 1536
        // * 1024 gives "1.50MB", and 5 shl 40 gives "5120.00GB".
        assertEquals(listOf("0B", "1023B", "1.00KB", "80.00KB", "1.50MB", "3.00GB", "5120.00GB"),
            listOf(0L, 1023L, 1024L, 81920L, 1536L * 1024, 3L shl 30, 5L shl 40).map { SizeFormatter.format(it) })
    }
}
