/*
 * Shows a vertical popup menu of text rows next to the last point where the user pressed the
 * anchor view. A touch listener on the anchor records raw screen coordinates on each press.
 * setItems rebuilds and measures the row layout to size the window, and showAtTouch picks one of
 * four placements around the touch point. Items must be set before showing, because the measured
 * size drives placement. A click listener may be set before or after the items and is bound to
 * each row.
 */
package app.ui.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zenvetia.skiff.R

import app.screen.ScreenUtils

class ActionPopup(private val context: Context, private val anchorView: View) :
    PopupWindow(context) {

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Anchors to the activity's content view, so presses anywhere in the content update the touch
     * point.
     */
    constructor(activity: Activity) : this(activity, activity.findViewById(android.R.id.content))

    /**
     * Gap in pixels between the touch point and the popup's nearer edge.
     */
    private val padding = ScreenUtils.dpToPx(context, 10f)
    private val items = mutableListOf<PopupItem>()
    private val maxWidth = ScreenUtils.dpToPx(context, 100f)
    private val screenSize = ScreenUtils.getScreenSize(context)
    private var touchX = 0
    private var touchY = 0
    private var contentWidth = 0
    private var contentHeight = 0
    private var contentLayout: LinearLayout? = null
    private var itemClickListener: ItemClickListener? = null


    init {
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())

        // Installing this listener replaces any touch listener the anchor already had.
        anchorView.setOnTouchListener(AnchorTouchListener())
    }

    /**
     * Rebuilds the content from items, with one centered, clickable TextView per entry forced to
     * the given width. It then measures the column to fix the window's width and height.
     */
    fun buildContent(width: Int) {
        contentLayout = LinearLayout(context).apply {
            this.setBackgroundDrawable(ContextCompat.getDrawable(this@ActionPopup.context, R.drawable.bg_shadow))
            orientation = LinearLayout.VERTICAL

            val padding = ScreenUtils.dpToPx(context, 12f)
            for (i in items.indices) {
                addView(TextView(context).apply {
                    isClickable = true
                    this.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.selector_item))
                    this.setPadding(padding, padding, padding, padding)
                    this.width = width
                    gravity = Gravity.CENTER
                    textSize = 15f
                    this.setTextColor(Color.parseColor("#F3475C"))

                    val popupItem = items[i]
                    // An iconRes of -1 means no icon; otherwise the drawable is shown at its
                    // intrinsic size to the left of the text.
                    if (popupItem.iconRes != -1) {
                        val drawable = ContextCompat.getDrawable(context, popupItem.iconRes)!!.apply {
                            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                        }
                        compoundDrawablePadding = ScreenUtils.dpToPx(context, 12f)
                        this.setCompoundDrawables(drawable, null, null, null)
                    }
                    text = popupItem.text
                    // Click handlers are attached here only when a listener already exists;
                    // otherwise setItemClickListener binds them later.
                    if (itemClickListener != null) {
                        setOnClickListener(ItemClickHandler(i))
                    }
                });
            }
            // Measuring with UNSPECIFIED specs yields the column's natural size, which becomes
            // contentWidth and contentHeight for placement.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            measure(widthSpec, heightSpec)
            contentWidth = measuredWidth
            contentHeight = measuredHeight
        }

        contentView = contentLayout
        this.width = contentWidth
        this.height = contentHeight
    }

    fun setItemsWithWidth(width: Int, vararg data: String) {
        items.clear()
        data.forEach {
            items.add(PopupItem().apply { text = it })
        }
        buildContent(width)
    }

    fun setItems(vararg data: String) {
        setItemsWithWidth(maxWidth, *data)
    }

    fun setItemClickListener(itemClickListener: ItemClickListener?) {
        this.itemClickListener = itemClickListener
        // Rebinds every existing row, so calling this after setItems still works. A null listener
        // leaves the old handlers in place, and they then find no listener to call.
        itemClickListener?.let {
            contentLayout?.let {
                for (i in 0 until (it.childCount)) {
                    it.getChildAt(i).setOnClickListener(ItemClickHandler(i))
                }
            }
        }
    }

    fun showAtTouch() {
        // A second call while the popup is visible is ignored, keeping the first position.
        if (isShowing) return

        if (Build.VERSION.SDK_INT < 21)
            setBackgroundDrawable(BitmapDrawable())

        // Example: on a 1080-by-1920 screen, a press at (400, 1500) with a 600-pixel-tall menu
        // falls in the left half. Because 1500 + 600 is not less than 1920, the menu opens upward
        // at y = 1500 - 600 - padding.
        if (touchX <= screenSize!!.x / 2) {
            if (touchY + contentHeight < screenSize.y) {
                animationStyle = R.style.Animation_top_left
                showAtLocation(anchorView, Gravity.START or Gravity.TOP, touchX, touchY + padding)
            } else {
                animationStyle = R.style.Animation_bottom_left
                showAtLocation(
                    anchorView, Gravity.START or Gravity.TOP,
                    touchX, touchY - contentHeight - padding
                )
            }
        } else {
            if (touchY + contentHeight < screenSize.y) {
                animationStyle = R.style.Animation_top_right
                // On the right half, the menu's right edge lines up with the touch x.
                showAtLocation(
                    anchorView, Gravity.START or Gravity.TOP,
                    touchX - contentWidth, touchY + padding
                )
            } else {
                animationStyle = R.style.Animation_bottom_right
                showAtLocation(
                    anchorView, Gravity.START or Gravity.TOP,
                    touchX - contentWidth,
                    touchY - contentHeight - padding
                )
            }
        }
    }

    /**
     * Lets callers supply a point instead of relying on the last recorded press.
     */
    fun updateTouchAndShow(point: Point) {
        touchX = point.x
        touchY = point.y
        showAtTouch()
    }

    override fun setOnDismissListener(onDismissListener: OnDismissListener) {
        super.setOnDismissListener(onDismissListener)
    }

    inner class ItemClickHandler(var position: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            // The popup closes before the listener runs, so the listener sees it already
            // dismissed.
            dismiss()
            itemClickListener?.onItemClick(v, position)
        }
    }

    inner class AnchorTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchX = event.rawX.toInt()
                    touchY = event.rawY.toInt()
                }
            }
            // Returning false leaves the event unconsumed, so the anchor can still handle it.
            return false
        }
    }
}
