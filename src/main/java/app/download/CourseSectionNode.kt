package app.download

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

class CourseSectionNode(courseTitle: String, childNodeList: MutableList<BaseNode>) : BaseExpandNode() {
    val title: String = courseTitle
    /**
     * Holds the caller's list itself, so later changes to that list show through childNode.
     */
    private val childNodes = childNodeList

    init {
        // 默认不展开
        isExpanded = false
    }


    override val childNode: MutableList<BaseNode>? get() {
        return childNodes
    }
}
