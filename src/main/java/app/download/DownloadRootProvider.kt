/*
 * Binds the course header rows of the download list and opens or closes them on click.
 */
package app.download

import android.view.View
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvetia.skiff.R

class DownloadRootProvider : DownloadProviderBase() {
    override val itemViewType: Int
        get() {
            return 0
        }

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        // Expanded and collapsed headers differ in both the arrow icon and the row background.
        if (item is BaseExpandNode){
            if (item.isExpanded) {
                helper.setBackgroundResource(R.id.iv_status, R.mipmap.video_item_download_expand_ic)
                helper.setBackgroundResource(R.id.ll_video_root, R.drawable.video_item_download_root_bg)
            } else {
                helper.setBackgroundResource(R.id.iv_status, R.mipmap.video_item_download_collapse_ic)
                helper.setBackgroundResource(R.id.ll_video_root, R.drawable.video_item_download_root_collapse_bg)
            }
        }

        // Every root item is cast to CourseSectionNode, so only those nodes may use view type 0.
        helper.setText(R.id.tv_course_title, (item as CourseSectionNode).title)
    }

    override val layoutId: Int
        get() {
            return R.layout.item_video_download_root
        }

    /**
     * Expands or collapses the header at the clicked position, with animation off and change
     * notification on.
     */
    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        // 展开折叠
        getDownloadAdapter()?.expandOrCollapse(position,false,true)
    }

}
