package toast.style

import android.content.Context
import android.view.View

/**
 * The look of a custom toast: its view and where it sits on screen.
 */
interface ToastView<V : View> {
    fun createView(context: Context): V

    /** Gravity of the toast, e.g. Gravity.TOP. */
    val gravity: Int

    /** Offsets from the gravity edge, in px. */
    val xOffset: Float
    val yOffset: Float

    /** Margins passed to Toast.setMargin. */
    val horizontalMargin: Int
    val verticalMargin: Int
}
