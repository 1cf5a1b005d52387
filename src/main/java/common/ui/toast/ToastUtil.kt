package common.ui.toast

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import com.zenvetia.skiff.base.BaseApplication
import toast.style.ToastView

/**
 * The app's one toast utility, showing android.widget.Toast with the application context. It may
 * be called from any thread: the toast is always shown on the main thread.
 */
object ToastUtil {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun showToast(msg: CharSequence?) {
        runOnMain {
            val app = BaseApplication.instance ?: return@runOnMain
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A success message; it looks like any other toast.
     */
    fun showSuccessToast(msg: CharSequence?) {
        showToast(msg)
    }

    /**
     * Shows the style's own view at the style's place. The text goes into the view's
     * android.R.id.message TextView, if it has one.
     */
    fun showToast(msg: CharSequence?, style: ToastView<*>) {
        runOnMain {
            val app = BaseApplication.instance ?: return@runOnMain
            val view = style.createView(app)
            view.findViewById<TextView>(android.R.id.message)?.text = msg
            val toast = Toast(app)
            @Suppress("DEPRECATION")
            toast.view = view
            toast.duration = Toast.LENGTH_SHORT
            toast.setGravity(style.gravity, style.xOffset.toInt(), style.yOffset.toInt())
            toast.setMargin(style.horizontalMargin.toFloat(), style.verticalMargin.toFloat())
            toast.show()
        }
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }
}
