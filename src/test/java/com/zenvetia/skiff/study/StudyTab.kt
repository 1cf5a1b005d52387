package com.zenvetia.skiff.study

import com.zenvetia.skiff.testing.texts
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadItem
import app.screen.KvStorage
import com.zenvetia.skiff.R
import com.zenvetia.skiff.main.MainActivity
import com.zenvetia.skiff.testing.TestSupport
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MainActivity opened for a logged-in [mobile], with its study tab's views and lists. */
class StudyTab(mobile: String, cachedTaskIds: Map<String, Long?> = emptyMap(), beforeLaunch: () -> Unit = {}) {
    init {
        TestSupport.loginAs(mobile)
        KvStorage.saveDownloadCache(cachedTaskIds.mapValues { (_, id) -> listOf(DownloadItem().apply { taskId = id }) })
        beforeLaunch()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val fragment = activity.supportFragmentManager.fragments.first { it is MainStudyFragment } as MainStudyFragment
    val list: RecyclerView = activity.findViewById(R.id.recyclerView)
    val lessons get() = fragment.mCourseListAdapter.data
    /** Today's lessons; none until the first course list has made the adapter. */
    val today get() = (fragment.rv_today_course.adapter as StudyTodayCourseAdapter?)?.data.orEmpty()
    val subscribe: TextView = fragment.mSubscribeViewGroup.findViewById(R.id.tv_subscribe_state)
    val footer get() = texts(fragment.view_load_more_root)

    /** The all-lessons row of lesson [id], scrolled into view and bound. */
    fun row(id: Long): View {
        val pos = lessons.indexOfFirst { it.id == id } + fragment.mCourseListAdapter.headerLayoutCount
        list.scrollToPosition(pos)
        TestSupport.advance(50)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The today's-lesson row of lesson [id] (the header is scrolled into view first). */
    fun todayRow(id: Long): View {
        list.scrollToPosition(0)
        TestSupport.advance(50)
        return fragment.rv_today_course.findViewHolderForAdapterPosition(today.indexOfFirst { it.id == id })!!.itemView
    }

    /** Taps "切换" and returns the course rows of the CourseListDialog it opens. */
    fun openCourses(): RecyclerView {
        fragment.tv_swap.performClick()
        TestSupport.waitFor(what = "course dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        TestSupport.advance(50)
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv_course_list)
    }

    /** Picks the course at [index] in CourseListDialog and waits for its first page. */
    fun switchTo(index: Int, name: String) {
        openCourses().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        TestSupport.waitFor(what = "lessons of $name") { fragment.tv_course_class_title.text == name && lessons.isNotEmpty() }
    }

    /** The next activity the app starts, waiting up to [ms] for it (null if none). */
    fun started(ms: Long = 10_000): Intent? = runCatching {
        TestSupport.waitFor(ms, "started activity") { shadowOf(activity).peekNextStartedActivity() != null }
        shadowOf(activity).nextStartedActivity
    }.getOrNull()
}
