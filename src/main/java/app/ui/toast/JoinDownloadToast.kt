/*
 * Describes a toast shown at the top of the screen, with its view inflated from the join-download
 * layout. Its offsets and margins come from ToastDefaults, given this instance.
 */
package app.ui.toast

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View

import com.zenvetia.skiff.R

import toast.style.ToastDefaults
import toast.style.ToastView

class JoinDownloadToast : ToastView<View> {

    override fun createView(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.toast_join_download, null)
    }

    override val gravity: Int
        get() = Gravity.TOP
    override val xOffset: Float
        get() = ToastDefaults.xOffset(this)
    override val yOffset: Float
        get() = ToastDefaults.yOffset(this)
    override val horizontalMargin: Int
        get() = ToastDefaults.horizontalMargin(this)
    override val verticalMargin: Int
        get() = ToastDefaults.verticalMargin(this)
}
