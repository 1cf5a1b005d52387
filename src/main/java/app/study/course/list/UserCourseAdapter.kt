/*
 * Binds one course row in the course dialog. It sets the title, category and status text, colours
 * the status orange only when classStatus is the string "1" and grey otherwise, and gives the row
 * whose isSelected is true a highlighted background and a visible tick.
 */
package app.study.course.list

import android.graphics.Color
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvetia.skiff.R
import com.zenvetia.skiff.study.response.UserCourseResponse
import com.chad.library.adapter.base.BaseQuickAdapter

class UserCourseAdapter : BaseQuickAdapter<UserCourseResponse, BaseViewHolder>(R.layout.item_dialog_study_course_list) {


    override fun convert(holder: BaseViewHolder, item: UserCourseResponse) {
        holder.setText(R.id.tv_course_title, item.name)
        holder.setText(R.id.tv_course_classification, item.categoryName)
        holder.setText(R.id.tv_course_status, item.classStatusDesc)
        if (item.classStatus == "1") {
            holder.setTextColor(R.id.tv_course_status, Color.parseColor("#FF8711"))
        } else {
            holder.setTextColor(R.id.tv_course_status, Color.parseColor("#C0C4CC"))
        }
        // Each branch sets both the background and the tick visibility, so a recycled row never
        // keeps another course's selection look.
        if (item.isSelected) {
            holder.setBackgroundResource(
                R.id.cl_course_list_root,
                R.drawable.study_dialog_item_course_list_bg
            )
            holder.setVisible(R.id.iv_selected, true);
        } else {
            holder.setBackgroundColor(R.id.cl_course_list_root, Color.parseColor("#FAF9F9"))
            holder.setVisible(R.id.iv_selected, false);
        }
    }
}
