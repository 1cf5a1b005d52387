/*
 * Drives the app's lesson downloads end to end under Robolectric. Shared helpers read rows,
 * backgrounds and toasts, and write the download cache the way the all-lessons list writes it. One
 * test starts downloads from the study tab's lesson list, then checks the toasts, the manager's
 * jobs and the saved cache. The other test prepares jobs and a cache, then works the my-downloads
 * screen reached from the mine tab. Both tests use the TXVodDownloadManager singleton and
 * KvStorage, and both log in first because download sources carry the stored user id.
 */
package com.zenvetia.skiff.download

import com.zenvetia.skiff.testing.texts
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadItem
import app.screen.KvStorage
import com.tencent.liteav.superplayer.SuperPlayerView
import com.tencent.rtmp.downloader.TXVodDownloadDataSource
import com.tencent.rtmp.downloader.TXVodDownloadManager
import com.zenvetia.skiff.R
import com.zenvetia.skiff.main.MainActivity
import com.zenvetia.skiff.study.MainStudyFragment
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Entry name of the resource [v]'s background was made from. */
fun bg(v: View): String? = v.background?.let { shadowOf(it).createdFromResId }?.takeIf { it != 0 }
    ?.let { v.resources.getResourceEntryName(it) }

/**
 * Returns one text list per child view attached to the RecyclerView. Off-screen rows that are not
 * laid out are missing.
 */
fun RecyclerView.rows() = (0 until childCount).map { texts(getChildAt(it)) }
/**
 * Throws NoSuchElementException when no attached row shows the text.
 */
fun RecyclerView.row(text: String): View = (0 until childCount).map { getChildAt(it) }.first { text in texts(it) }

/** Long-presses the row showing [name] and confirms "删除" in its popup and dialog. */
fun RecyclerView.delete(name: String) {
    row(name).performLongClick()
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    // The popup must offer exactly one entry, and its first child is that entry.
    assertEquals(listOf("删除"), texts(popup.contentView))
    (popup.contentView as ViewGroup).getChildAt(0).performClick()
    // Confirms in the dialog, then gives the list a second of looper time to refresh.
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_sure).performClick()
    TestSupport.advance(1000)
}

/**
 * The cache stores the course key in url, the lesson name in filePath, the video fileId in
 * coverUrl and the lesson id in taskId.
 */
fun cached(key: String, title: String, name: String, fileId: String, lessonId: Long) = DownloadItem().apply {
    this.title = title; url = key; filePath = name; coverUrl = fileId; taskId = lessonId
}

/**
 * For example, kotlin(2) gives lesson "变量、类型与空安全" with fileId "528589079002" and taskId 1002.
 * There is no entry for 3, so kotlin(3) would fail on the !! in kotlin.
 */
private val kotlinLessons = mapOf(1 to "环境搭建与第一个程序", 2 to "变量、类型与空安全", 4 to "类与对象", 5 to "集合操作")

/** The cache entry of the Kotlin course (key 1011) with its lessons 100[n], as the all-lessons list writes it. */
fun kotlin(vararg n: Int) = "1011" to n.map { cached("1011", "Kotlin 入门班", kotlinLessons[it]!!, "52858907900$it", 1000L + it) }

/** Waits until no download runs and its last events have been handed on. */
fun settleDownloads() {
    // State 1 is what a started job reports, as the tap test below asserts.
    TestSupport.waitFor { TXVodDownloadManager.getInstance().getDownloadMediaInfoList().none { it.downloadState == 1 } }
    Thread.sleep(100)
    // After the sleep lets late events be posted, advance(0) runs what is due on the main looper.
    TestSupport.advance(0)
}

fun source(fileId: String, user: String) = TXVodDownloadDataSource(1500012345, fileId, 0, "psign", user)

/**
 * Downloads are tagged with this id, so the tests compare it with dataSource.userName.
 */
fun user(): String = KvStorage.kv.decodeString("user_melsanor_userid", "")

/**
 * The tall screen lets each list lay out many rows at once, so row() finds them without scrolling.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class DownloadJobsTest {
    private val mgr = TXVodDownloadManager.getInstance()

    private fun clickDownload(f: MainStudyFragment, rv: RecyclerView, lessonId: Long): View {
        // Headers come before the data, so the adapter position is the data index plus the header
        // count. For example, data index 0 with one header is position 1.
        val pos = f.mCourseListAdapter.data.indexOfFirst { it.id == lessonId } + f.mCourseListAdapter.headerLayoutCount
        rv.scrollToPosition(pos)
        // Lets layout bind the row after the scroll, so its view holder exists.
        TestSupport.advance(100)
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        // The count is taken before the tap, so the wait also catches a new toast whose text
        // repeats the last one.
        val shown = ShadowToast.shownToastCount()
        row.findViewById<View>(R.id.ll_download).performClick()
        TestSupport.waitFor { ShadowToast.shownToastCount() > shown }
        return row
    }

    // A toast built with its own view has its text inside that view, so it is read from the view
    // first, falling back to the plain text.
    private fun toast() = ShadowToast.getLatestToast().view?.let { texts(it).joinToString() }
        ?: ShadowToast.getTextOfLatestToast()

    @Test
    fun downloadReplayFromAllLessons() {
        TestSupport.loginAs("13800000101")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val f = main.supportFragmentManager.fragments.first { it is MainStudyFragment } as MainStudyFragment
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor { f.mCourseListAdapter.data.size > 5 }

        // The first tap queues the job: the row switches to "已下载", and the manager holds fileId
        // 528589079001 under the current user.
        val row = clickDownload(f, rv, 1001)
        assertEquals("已加入下载，可在“我的-我的下载”中查看", toast())
        assertTrue("已下载" in texts(row))
        assertTrue(mgr.getDownloadMediaInfoList().any { it.dataSource.fileId == "528589079001" && it.dataSource.userName == user() })
        // A second tap on the same lesson does not add a job and only points to my downloads.
        clickDownload(f, rv, 1001)
        assertEquals("在“我的-我的下载”页面中查看已下载的视频", toast())
        // a row still saying "replay ready" for a lesson whose replay the config service does not have
        f.mCourseListAdapter.data.first { it.id == 1003L }.roomStatus = 5
        f.mCourseListAdapter.notifyDataSetChanged()
        assertTrue("下载视频" in texts(clickDownload(f, rv, 1003)))
        assertEquals("回放尚未生成", toast())

        f.tv_swap.performClick()
        TestSupport.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        TestSupport.advance(100)
        // Row 1 of the course dialog switches to the other course, whose lesson 2001 is awaited.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_course_list)
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestSupport.waitFor { f.mCourseListAdapter.data.any { it.id == 2001L } }
        clickDownload(f, rv, 2001)

        val cache = KvStorage.loadDownloadCache()
        assertEquals(listOf("1011", "1021"), cache.keys.toList())
        // Keys keep insertion order, with one item per course, read back through the cached field
        // mapping.
        assertEquals(listOf("Kotlin 入门班", "1011", "环境搭建与第一个程序", "528589079001", 1001L, "Android 进阶班", "528589079101"),
            cache["1011"]!!.single().run { listOf(title, url, filePath, coverUrl, taskId) } + cache["1021"]!!.single().run { listOf(title, coverUrl) })
    }

    @Test
    fun myDownloadsFromMineTab() {
        TestSupport.loginAs("13800000102")
        // A job started and stopped at once, next to one left to finish. settleDownloads waits for
        // both.
        val stopped = mgr.startDownload(source("528589079002", user())).also { mgr.stopDownload(it) }
        val done = mgr.startDownload(source("528589079101", user()))
        settleDownloads()
        KvStorage.saveDownloadCache(linkedMapOf(kotlin(2),
            "1021" to listOf(cached("1021", "Android 进阶班", "组件与生命周期", "528589079101", 2001))))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rb_mine).performClick()
        TestSupport.advance(100)
        main.findViewById<View>(R.id.ll_user_download).performClick()
        val a = Robolectric.buildActivity(VideoDownloadActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        TestSupport.advance(100)
        // Both courses start collapsed, so only the course rows show.
        assertEquals(listOf(listOf("Kotlin 入门班"), listOf("Android 进阶班")), rv.rows())
        assertEquals("video_item_download_collapse_ic", bg(rv.row("Kotlin 入门班").findViewById(R.id.iv_status)))

        rv.row("Kotlin 入门班").performClick()
        TestSupport.advance(100)
        val kotlin = rv.row("Kotlin 入门班")
        assertEquals("video_item_download_expand_ic", bg(kotlin.findViewById(R.id.iv_status)))
        assertEquals("video_item_download_root_bg", bg(kotlin))
        rv.row("Android 进阶班").performClick()
        TestSupport.advance(100)
        // Expanding the second course shows its finished lesson with size and status.
        assertEquals(listOf("组件与生命周期", "80.00KB", "下载完成"), texts(rv.row("组件与生命周期")))

        // stopped: tap starts it, a second tap stops it, a third starts it again and it finishes
        val icon = rv.row("变量、类型与空安全").findViewById<View>(R.id.iv_video_download_status)
        assertEquals("video_item_download_play_ic", bg(icon))
        icon.performClick()
        // The tap starts the job synchronously, so the state is 1 right away.
        assertEquals(1, stopped.downloadState)
        icon.performClick()
        TestSupport.waitFor { stopped.downloadState == 2 }
        assertEquals("video_item_download_play_ic", bg(icon))
        icon.performClick()
        // The icon hides once the job completes.
        TestSupport.waitFor { icon.visibility == View.GONE }
        assertTrue("下载完成" in texts(rv.row("变量、类型与空安全")))

        rv.row("组件与生命周期").performClick()
        val play = Robolectric.buildActivity(VideoDownloadPlayActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        assertEquals("528589079101", play.fileId)
        // The player is given the finished job's playPath, read through the view's private
        // callback field below.
        assertEquals(done.playPath, play.playerView!!.model!!.url)
        val callback = SuperPlayerView::class.java.getDeclaredField("callback").apply { isAccessible = true }
            .get(play.playerView) as SuperPlayerView.OnSuperPlayerViewCallback
        callback.onClickSmallReturnBtn()
        assertTrue(play.isFinishing)

        rv.delete("变量、类型与空安全")
        // Deleting the course's only lesson removes the whole group, but the key "1011" stays in
        // the cache with an empty list.
        assertEquals(listOf(listOf("Android 进阶班"), listOf("组件与生命周期", "80.00KB", "下载完成")), rv.rows())
        assertEquals(emptyList<DownloadItem>(), KvStorage.loadDownloadCache()["1011"])
        // Compared by identity: the stopped job itself is gone from the manager.
        assertFalse(mgr.getDownloadMediaInfoList().any { it === stopped })
        rv.row("Android 进阶班").performClick()
        TestSupport.advance(100)
        assertEquals(listOf(listOf("Android 进阶班")), rv.rows())
        // Tapping the open course again collapses it and switches its background.
        assertEquals("video_item_download_root_collapse_bg", bg(rv.row("Android 进阶班")))
    }
}
