/*
 * Drives the study tab of MainActivity through the StudyTab helper against the stub backend's
 * courses. It covers the course lesson list and today's list, the course switch dialog,
 * subscribing, back-to-top, how today's rows count down across a rebind and after the tab closes,
 * and what opening each kind of lesson starts. It also covers the not-started page's countdown.
 * Rows are checked by their lists of visible texts, and started returns the next intent the tab's
 * activity started.
 */
package com.zenvetia.skiff.study

import com.zenvetia.skiff.testing.texts
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.zenvetia.skiff.R
import com.zenvetia.skiff.course.OnlineLivePlayerActivity
import app.screen.TimeFormatter
import com.google.gson.Gson
import com.zenvetia.skiff.study.response.TodayLesson
import com.zenvetia.skiff.testing.AppTestRunner
import com.zenvetia.skiff.testing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The study tab of MainActivity against the stub backend's courses. */
@RunWith(AppTestRunner::class)
class StudyJobsTest {

    /** Lists, course switch, subscribe header, back to top. */
    @Test
    fun studyTab() {
        // Course 1011 is paired with lesson 1001, and that lesson's row later shows "已下载".
        val tab = StudyTab("13800000601", mapOf("1011" to 1001L))
        // The tab has loaded once the lesson list holds 12 rows and the subscribe header shows its
        // unsubscribed label.
        TestSupport.waitFor(what = "both pages") { tab.lessons.size == 12 && tab.subscribe.text == "立即订阅" }
        assertEquals("Kotlin 入门班", tab.fragment.tv_course_class_title.text)
        // Index 2 of each row's texts is left out of the comparison.
        assertEquals(listOf("第1节", "环境搭建与第一个程序", "点播已生成", "已下载"), texts(tab.row(1001)).filterIndexed { i, _ -> i != 2 })
        assertEquals(listOf("第3节", "函数与 Lambda", "已下课"), texts(tab.row(1003)).filterIndexed { i, _ -> i != 2 })
        assertEquals("下载视频", tab.row(1002).findViewById<TextView>(R.id.tv_download).text)
        assertEquals("第11节", texts(tab.row(1011))[0])
        assertEquals(listOf("没有更多了"), tab.footer)
        // today's lessons by status: to come (start time, countdown), live, ended
        for (l in tab.today) {
            val shown = texts(tab.todayRow(l.id))
            // itemType 1 to 3 picks the status label at index 0 to 2.
            val status = listOf("距开课", "直播中", "已结束")[l.itemType - 1]
            assertTrue(shown.toString(), shown.containsAll(listOf(l.lessonName, status)))
            if (l.itemType == 1) assertTrue(shown.contains(TimeFormatter.formatHourMinute(l.startTimeValue)))
        }
        val toCome = tab.today.first { it.roomStatus == 1 }
        val countdown = tab.todayRow(toCome.id).findViewById<TextView>(R.id.tv_end_time)
        val before = countdown.text.toString()
        TestSupport.advance(2000)
        // The text read before the 2 s advance equals formatDuration(countdownSeconds + 2), so the
        // lesson's remaining seconds dropped by 2; for example, 100 left now means the earlier
        // text showed formatDuration(102).
        assertEquals(TimeFormatter.formatDuration(toCome.countdownSeconds!! + 2), before)
        assertTrue(countdown.text.toString() < before)

        // "切换": the dialog lists the courses with the selected one marked; another course reloads both lists
        val courses = tab.openCourses()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("（共3节）", dialog.findViewById<TextView>(R.id.tv_course_total).text)
        val marks = (0..2).map { courses.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.iv_selected).visibility }
        // Only the first course, the current one, is marked as selected.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), marks)
        dialog.dismiss()
        // Choosing the second course reloads both lists: today's list gains lessons 2003 and 2004,
        // and the course list becomes lessons 2001 to 2005.
        tab.switchTo(1, "Android 进阶班")
        TestSupport.waitFor(what = "today of 102") { tab.today.map { it.id }.containsAll(listOf(2003L, 2004L)) }
        assertEquals((2001L..2005L).toList(), tab.lessons.map { it.id })
        assertEquals(listOf("第5节", "性能优化"), texts(tab.row(2005)).take(2))

        // subscribe: "订阅成功", "已订阅", and the notification settings (Robolectric's service reports them off)
        tab.subscribe.performClick()
        TestSupport.waitFor(what = "subscribed") { tab.subscribe.text == "已订阅" }
        assertTrue(ShadowToast.showedToast("订阅成功"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tab.started()!!.action)
        // The backend now counts one subscription for this user.
        assertEquals(1, TestSupport.backend.subscriptions[TestSupport.backend.users["13800000601"]!!.id])

        // back to top: shows once the first visible row is past the third, and scrolls to the top
        val top = tab.activity.findViewById<View>(R.id.ll_back_to_top)
        // Switching back reloads the 12-lesson course, so the scroll below has enough rows.
        tab.switchTo(0, "Kotlin 入门班")
        TestSupport.waitFor { tab.lessons.size == 12 }
        tab.list.smoothScrollToPosition(10)
        // The smooth scroll runs on the clock, so the clock is advanced until it settles.
        TestSupport.advance(3000)
        assertEquals(View.VISIBLE, top.visibility)
        top.performClick()
        TestSupport.advance(3000)
        assertEquals(View.GONE, top.visibility)
        // After the click, the list is back at the top: the row at position 0 is laid out again.
        assertTrue(tab.list.findViewHolderForAdapterPosition(0) != null)
    }

    /** A today's row bound again (another lesson went live) counts on from where it was; a closed tab counts no more. */
    @Test
    fun todayCountdownOnRebindAndClose() {
        val tab = StudyTab("13800000602")
        TestSupport.waitFor(what = "today") { tab.today.any { it.roomStatus == 1 } }
        // The last lesson still to come, whose row stays bound while the test runs.
        val toCome = tab.today.last { it.roomStatus == 1 }
        // This view is kept to check later that it stops counting once its row is bound again.
        val old = tab.todayRow(toCome.id).findViewById<TextView>(R.id.tv_end_time)
        TestSupport.advance(3000)
        val left = toCome.countdownSeconds!!
        // Rebinding every row must not restart the countdown: the lesson's remaining seconds keep
        // falling from where they were.
        tab.fragment.rv_today_course.adapter!!.notifyDataSetChanged()
        TestSupport.advance(2000)
        assertTrue("$left then ${toCome.countdownSeconds}", toCome.countdownSeconds!! < left)
        val shown = old.text
        TestSupport.advance(2000)
        assertEquals(shown, old.text) // the row's former view is no longer counted down
        // The activity is taken down through its lifecycle, after which the lesson's seconds must
        // stay unchanged.
        tab.controller.pause().stop().destroy()
        val last = toCome.countdownSeconds
        TestSupport.advance(3000)
        assertEquals(last, toCome.countdownSeconds)
    }

    /** Opening lessons from both lists, and the not-started page. */
    @Test
    fun openLesson() {
        val tab = StudyTab("13800000701")
        TestSupport.waitFor(what = "lessons") { tab.lessons.size == 12 && tab.today.isNotEmpty() }
        // Lesson 1001 has its replay ready and opens the player with isLive false; the first
        // lesson of itemType 2 opens it as live.
        for ((id, live) in listOf(1001L to false, tab.lessons.first { it.itemType == 2 }.id to true)) { // replay ready, live
            tab.row(id).performClick()
            val player = tab.started()!!
            assertEquals(OnlineLivePlayerActivity::class.java.name, player.component!!.className)
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(live, player.getBooleanExtra("isLive", !live))
            // The token in the intent maps back on the backend to the lesson that was clicked.
            assertEquals(id, TestSupport.backend.roomTicket(player.getStringExtra("token"))!!.lesson.id)
        }
        tab.row(1010).performClick() // to come: nothing
        // No activity is started for a lesson still to come.
        assertNull(tab.started(1000))
        tab.row(1003).performClick() // ended, no replay
        // An ended lesson without a replay opens StudyVideoGeneration instead of the player.
        assertEquals(StudyVideoGeneration::class.java.name, tab.started()!!.component!!.className)

        val toCome = tab.today.first { it.roomStatus == 1 }
        tab.todayRow(toCome.id).performClick()
        val intent = tab.started()!!
        // The intent from today's row is handed to the status page, which must receive the same
        // lesson.
        val page = Robolectric.buildActivity(StudyCourseStatusActivity::class.java, intent).setup().get()
        assertEquals("课程未开始", page.findViewById<TextView>(R.id.tv_title_text).text)
        assertEquals(toCome, page.lesson)
        val hms = { listOf(R.id.tv_hh, R.id.tv_mm, R.id.tv_ss).joinToString(":") { page.findViewById<TextView>(it).text } }
        TestSupport.advance(10)
        val first = hms()
        TestSupport.advance(3000)
        // Each field has two digits, so comparing the strings orders them the same way as the
        // times they show.
        assertTrue("$first then ${hms()}", hms() < first && hms().matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        val button = page.findViewById<TextView>(R.id.tv_subscribe)
        button.performClick()
        TestSupport.waitFor(what = "subscribed") { button.text == "已订阅" }
        assertTrue(ShadowToast.showedToast("订阅成功"))
        // Once subscribed, the button stops taking clicks.
        assertFalse(button.isClickable)
    }

    /** The not-started page opens the lesson once its countdown has run down, and counts no more once closed. */
    @Test
    fun notStartedPageAtZeroAndClosed() {
        TestSupport.loginAs("13800000702")
        // The lesson is set on the instance before setup, so the page already has it when it is
        // created.
        fun page(seconds: Long) = Robolectric.buildActivity(StudyCourseStatusActivity::class.java).apply {
            get().lesson = Gson().fromJson("""{"id":1009,"liveId":"live-1009","tenantId":1}""", TodayLesson::class.java)
                .apply { countdownSeconds = seconds }
        }.setup()
        val closed = page(100)
        TestSupport.advance(1500)
        val ss = closed.get().findViewById<TextView>(R.id.tv_ss)
        val shown = ss.text
        // After the page is destroyed, its seconds field stops changing.
        closed.pause().stop().destroy()
        TestSupport.advance(2000)
        assertEquals(shown, ss.text)

        val open = page(2).get()
        // A 2 s countdown has run out after 3.5 s, so the page starts the player and finishes, and
        // no dialog is left showing.
        TestSupport.advance(3500)
        TestSupport.waitFor(what = "player") { shadowOf(open).peekNextStartedActivity() != null }
        assertEquals(OnlineLivePlayerActivity::class.java.name, shadowOf(open).nextStartedActivity.component!!.className)
        assertTrue(open.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
