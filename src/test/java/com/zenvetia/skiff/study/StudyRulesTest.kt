package com.zenvetia.skiff.study

import com.zenvetia.skiff.testing.texts
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.study.course.list.CourseListDialog
import com.zenvetia.skiff.study.response.UserCourseResponse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import app.screen.TimeFormatter
import com.google.gson.Gson
import com.zenvetia.skiff.R
import com.zenvetia.skiff.study.response.AllCourseResponse
import com.zenvetia.skiff.study.response.PlayTokenResponse
import com.zenvetia.skiff.study.response.TodayLesson
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubserver.StubServer

/** The rules the study tab's jobs rest on. */
@RunWith(AppTestRunner::class)
class StudyRulesTest {

    @Test
    fun roomStatusGivesItemTypeAndLiveFlag() {
        val gson = Gson()
        for ((status, type) in listOf(0 to 0, 1 to 1, 2 to 2, 3 to 2, 4 to 3, 5 to 3, 6 to 0)) {
            val json = """{"roomStatus":$status}"""
            assertEquals("all lessons, $status", type, gson.fromJson(json, AllCourseResponse::class.java).itemType)
            assertEquals("today, $status", type, gson.fromJson(json, TodayLesson::class.java).itemType)
            assertEquals("isLiveType, $status", status in 1..3, gson.fromJson(json, PlayTokenResponse::class.java).isLiveType)
        }
    }

    @Test
    fun formatDurationShowsOneSecondLess() {
        val shown = listOf(0L, 1L, 61L, 3600L, 3661L, 7325L, 90_000L).map { TimeFormatter.formatDuration(it) }
        assertEquals(listOf("00:00:00", "00:00:00", "00:01:00", "00:59:59", "01:01:00", "02:02:04", "24:59:59"), shown)
    }

    /** Paging stops at pageNum * pageSize >= total; numbering restarts per course; status 1 past its start shows live; downloads match by task id. */
    @Test
    fun pagingNumberingStatusAndDownloadFlag() {
        val tab = StudyTab("13800000801", mapOf("1011" to 3001L, "1021" to null, "1031" to 1012L))
        TestSupport.waitFor(what = "course 101") { tab.lessons.size == 12 && tab.footer == listOf("没有更多了") }
        assertEquals(listOf(1012L), tab.lessons.filter { it.downloadDone }.map { it.id })

        tab.switchTo(2, "Java 周末班") // exactly 10 lessons: one page
        TestSupport.waitFor(what = "course 103") { tab.footer == listOf("没有更多了") && tab.today.any { it.id == 3009L } }
        TestSupport.advance(500)
        assertEquals(2, tab.fragment.page)
        assertEquals((1..10).map { "第${it}节" }, tab.lessons.map { it.courseSequence })
        assertEquals(listOf(3001L), tab.lessons.filter { it.downloadDone }.map { it.id })
        assertEquals("已下载", tab.row(3001).findViewById<TextView>(R.id.tv_download).text)

        // 3009: the server still says "to come" though its start has passed, so both lists show it live
        assertEquals(1, TestSupport.backend.lessons[3009L]!!.status(System.currentTimeMillis()))
        assertEquals(2, tab.lessons.first { it.id == 3009L }.roomStatus)
        assertTrue(texts(tab.row(3009)).contains("直播中"))
        assertEquals(2, tab.today.first { it.id == 3009L }.roomStatus)
        assertTrue(texts(tab.todayRow(3009)).contains("直播中"))
        assertEquals(1, tab.lessons.first { it.id == 3010L }.roomStatus)
    }

    /** A page of the course left, answered after the switch, joins no list and pages nothing on. */
    @Test
    fun pageOfTheCourseLeftIsDropped() {
        val tab = StudyTab("13800000804")
        TestSupport.waitFor(what = "course 101") { tab.lessons.size == 12 }
        tab.switchTo(1, "Android 进阶班")
        val rows = tab.openCourses()
        val main = shadowOf(Looper.getMainLooper())
        val calls = TestSupport.appCalls()!!
        val answered = { TestSupport.until { calls.runningCallsCount() == 0 } }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // back to 101
        synchronized(TestSupport.backend) { main.idle() } // the server answers nothing in such a block
        answered()
        synchronized(TestSupport.backend) {
            main.idle() // 101's first page; its second is asked for
            assertEquals(10, tab.lessons.size)
            ShadowDialog.getLatestDialog().show()
            TestSupport.advance(50)
            rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // to 102 again
        }
        answered()
        synchronized(TestSupport.backend) {
            main.idle() // the switch, then 101's second page
            assertEquals(emptyList<Long>(), tab.lessons.map { it.id })
        }
        TestSupport.waitFor(what = "course 102") { tab.lessons.size == 5 }
        assertEquals(2, tab.fragment.page)
    }

    /** A shorter course list with none selected starts the dialog's pick over, so a tap picks its row. */
    @Test
    fun courseDialogStartsOverOnAShorterList() {
        val dialog = CourseListDialog(Robolectric.buildActivity(StudyVideoGeneration::class.java).setup().get())
        val course = { id: String -> UserCourseResponse("", "", "", "", "1", id, id, 1) }
        dialog.setCourses(listOf(course("101"), course("102"), course("103").apply { isSelected = true }))
        dialog.setCourses(listOf(course("101"), course("102")))
        dialog.show()
        TestSupport.advance(50)
        dialog.findViewById<RecyclerView>(R.id.rv_course_list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(1, dialog.selectedIndex)
        assertFalse(dialog.isShowing)
    }

    /** A view made anew, after the one before went while the courses were loading, loads them. */
    @Test
    fun viewMadeAnewLoadsTheCourses() {
        val tab = StudyTab("13800000805")
        val fragments = tab.activity.supportFragmentManager
        fragments.beginTransaction().detach(tab.fragment).commitNow()
        fragments.beginTransaction().attach(tab.fragment).commitNow()
        TestSupport.waitFor(what = "courses") { tab.lessons.size == 12 }
    }

    /** No course: the empty view. Server down: the error view, "重试" after it is back; a failed page: the footer's failure. */
    @Test
    fun emptyAndFailedLoads() {
        val empty = StudyTab("13900000000")
        TestSupport.waitFor(what = "empty view") { texts(empty.list).contains("暂无课程") }
        assertEquals(0, empty.fragment.mCourseListAdapter.footerLayoutCount)
        assertEquals(View.GONE, empty.fragment.ll_subscribe.visibility)

        try {
            val tab = StudyTab("13800000802") { StubServer.stop() }
            val error = tab.activity.findViewById<View>(R.id.include_error)
            TestSupport.waitFor(what = "error view") { error.visibility == View.VISIBLE }
            TestSupport.loginAs("13800000802") // the restarted server has forgotten the old token
            error.findViewById<View>(R.id.tv_retry).performClick()
            TestSupport.waitFor(what = "retried load") { tab.lessons.size == 12 && error.visibility == View.GONE }
            assertEquals("Kotlin 入门班", tab.fragment.tv_course_class_title.text)

            val rows = tab.openCourses()
            StubServer.stop()
            rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            TestSupport.waitFor(what = "failed page") { tab.footer == listOf("加载失败") }
            assertEquals("Android 进阶班", tab.fragment.tv_course_class_title.text)
            assertTrue(tab.lessons.isEmpty())
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun subscribedUserSeesSubscribed() {
        val token = TestSupport.loginAs("13800000803")
        assertEquals(1, TestSupport.post("subscribe/operate", mapOf("ops" to 1), token).get("code").asInt)
        val tab = StudyTab("13800000803")
        TestSupport.waitFor(what = "subscribe state") { tab.subscribe.text == "已订阅" }
        assertFalse(tab.subscribe.isClickable)
    }
}
