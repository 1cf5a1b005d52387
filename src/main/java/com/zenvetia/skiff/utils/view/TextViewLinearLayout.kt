/*
 * When horizontal, re-measures children from last to first, packs each against the right padding
 * and caps each to the width left by later ones. It then reports their summed width, at most the
 * spec width; a vertical layout keeps LinearLayout's measurement.
 */
package com.zenvetia.skiff.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class TextViewLinearLayout : LinearLayout {

	/**
	 * After measuring, these hold child 0's bounds, since it is processed last; mTop stays 0.
	 */
	var mLeft: Int = 0
	var mTop: Int = 0
	var mRight: Int = 0
	var mBottom: Int = 0
	private var nextRight: Int = 0

	constructor(context: Context) : this(context, null)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	// Right edge of the child at index, with all later children packed against the right padding
	fun computeRightEdge(index: Int, childCount: Int, parentWidth: Int): Int {
		// Recurses to the last child, so it relies on later children's measuredWidth already being
		// current.
		return if (index < childCount - 1) {
			computeRightEdge(index + 1, childCount, parentWidth) - getChildAt(index + 1).measuredWidth
		} else {
			parentWidth - this.paddingRight
		}
	}

	val isHorizontal: Boolean
		get() =
			orientation == LinearLayout.HORIZONTAL


	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		if (!isHorizontal) {
			return
		}
		// 获取控件大小
		val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
		val parentHeight = measuredHeight
		val childCount = childCount
		var childWidthSum = 0
		// 初始化数值
		mLeft = 0
		mRight = 0
		mTop = 0
		mBottom = 0
		nextRight = parentWidth
		// Goes from last to first so computeRightEdge reads widths measured in this pass; a height
		// spec of 0 is UNSPECIFIED.
		for (i in childCount - 1 downTo 0) {
			val child = getChildAt(i)
			// AT_MOST caps each child at the width left of those already placed.
			child.measure(View.MeasureSpec.makeMeasureSpec(nextRight, View.MeasureSpec.AT_MOST), 0)
			val childWidth = child.measuredWidth
			val childHeight = child.measuredHeight
			childWidthSum += childWidth
			mRight = computeRightEdge(i, childCount, parentWidth)
			mLeft = mRight - childWidth
			mBottom = mTop + childHeight
			nextRight = mLeft
		}
		// Example: width 300, paddingRight 10, children 100 and 80 wide; child 1 spans 210–290,
		// child 0 spans 110–210, and the reported width is 180.
		if (childWidthSum <= parentWidth) {
			setMeasuredDimension(childWidthSum, parentHeight)
		} else {
			setMeasuredDimension(parentWidth, parentHeight)
		}
	}
}
