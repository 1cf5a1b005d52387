package toast.style

import android.content.res.Resources

/**
 * Default placement for a toast shown at the top: centred, a little below the status bar, no
 * margins.
 */
object ToastDefaults {
    private const val TOP_OFFSET_DP = 64f

    fun xOffset(style: ToastView<*>): Float = 0f

    fun yOffset(style: ToastView<*>): Float = TOP_OFFSET_DP * Resources.getSystem().displayMetrics.density

    fun horizontalMargin(style: ToastView<*>): Int = 0

    fun verticalMargin(style: ToastView<*>): Int = 0
}
