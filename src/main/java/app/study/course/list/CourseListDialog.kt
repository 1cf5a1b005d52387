/*
 * Shows the user's courses in a top-anchored dialog with no dim behind it, which closes on an
 * outside tap or a tap on the transparent strip. Views and the UserCourseAdapter are built in
 * init, so setCourses can be called right after construction. setCourses loads the list, sets the
 * count label and the list height, and derives selectedIndex from the items' isSelected flags. A
 * tap on a different row moves the flag, refreshes both rows, records the new index and dismisses,
 * so callers read selectedIndex or getCourses after dismissal.
 */
package app.study.course.list

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.screen.Logger
import app.screen.ScreenUtils
import com.zenvetia.skiff.R
import com.zenvetia.skiff.study.response.UserCourseResponse
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

class CourseListDialog(
    private val mContext: Context,
    themeResId: Int = R.style.confirm_default_dialog
) : Dialog(mContext, themeResId) {

    var courseList: List<UserCourseResponse>? = null

    var selectedIndex = 0
        set(value) {
            field = value
        }

    private var adapter: UserCourseAdapter? = null

    private lateinit var tv_course_total: TextView

    private lateinit var rv_course_list: RecyclerView

    init {
        initView()
    }

    /**
     * Returns the adapter's list. setCourses makes it as a copy that holds the same item objects,
     * so isSelected changes are visible through both lists.
     */
    fun getCourses(): MutableList<UserCourseResponse>? {
        return adapter?.data
    }

    private fun initView() {
        window?.apply {
            setContentView(R.layout.dialog_study_course_list)
            setGravity(Gravity.TOP)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            params?.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes = params
        }
        setCanceledOnTouchOutside(true)
        tv_course_total = window?.findViewById<TextView>(R.id.tv_course_total)!!
        rv_course_list = window?.findViewById(R.id.rv_course_list)!!

        window.findViewById<View>(R.id.view_transparent).setOnClickListener { dismiss() }

        adapter = UserCourseAdapter()
        rv_course_list.layoutManager = LinearLayoutManager(context)
        rv_course_list.adapter = adapter
        adapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                Logger.logDebug("StudyCourseListDialog", "点击 $position")
                val userCourse: UserCourseResponse = (adapter.data[position] as UserCourseResponse)
                // Tapping the row that is already selected does nothing and leaves the dialog
                // open. selectedIndex must be a valid index into adapter.data, which setCourses
                // ensures.
                if (selectedIndex != position) {
                    userCourse.isSelected = true
                    (adapter.data[selectedIndex] as UserCourseResponse).isSelected = false
                    // Both rows are refreshed before selectedIndex moves, because the old index is
                    // still needed to redraw the deselected row.
                    adapter.notifyItemChanged(position)
                    adapter.notifyItemChanged(selectedIndex)
                    selectedIndex = position
                    dismiss()
                }
            }
        })
    }

    fun setCourses(courseList: List<UserCourseResponse>) {
        this.courseList = courseList
        tv_course_total.text = "（共" + courseList.size + "节）"
        this.adapter?.setNewInstance(courseList?.toMutableList())


        // The first selected course wins. If none is selected, selectedIndex is 0, as at the start,
        // and never an index of an earlier, longer list.
        selectedIndex = 0
        for ((index, course) in courseList.withIndex()) {
            if (course.isSelected) {
                selectedIndex = index
                break
            }
        }

        // With 3 or more courses the list height is fixed at 341 dp, so longer lists scroll inside
        // the dialog; with fewer courses it wraps its rows.
        if (courseList.size >= 3) {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.dpToPx(mContext, 341f)
            )
            this.rv_course_list.layoutParams = params;
        } else {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            this.rv_course_list.layoutParams = params;
        }
    }

}
