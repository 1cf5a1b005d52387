package app.download

import f.b.a.c.a.k.b.a_2
import f.b.a.c.a.k.b.b

class CourseSectionNode(courseTitle: String, childNodeList: List<b>) : a_2() {
    val title: String = courseTitle
    /**
     * Holds the caller's list itself, so later changes to that list show through a().
     */
    private val childNodes = childNodeList

    init {
        // 默认不展开
        c(false)
    }


    override fun a(): List<b> {
        return childNodes
    }
}
