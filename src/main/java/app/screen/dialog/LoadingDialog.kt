/*
 * Shows a progress dialog with an image loaded through Glide and an optional message line; it has
 * no buttons or listener.
 */
package app.screen.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.zenvetia.skiff.R
import com.bumptech.glide.Glide

class LoadingDialog @JvmOverloads constructor(private val mContext: Context, theme : Int = R.style.confirm_default_dialog) : Dialog(mContext, theme) {
    private var loadingText: TextView? = null

    init {
        initViews()
    }

    private fun initViews() {
        val dialogWindow = this.window
        dialogWindow?.setContentView(R.layout.dialog_loading)
        // Only outside touches are ignored; the back key can still cancel, because the dialog
        // stays cancelable.
        setCanceledOnTouchOutside(false)

        val loadingImg = dialogWindow?.findViewById<ImageView>(R.id.loading_img)

        loadingText = dialogWindow?.findViewById<TextView>(R.id.loading_text)

        if (loadingImg != null) {
            Glide.with(mContext).load(R.drawable.loading_ic).into(loadingImg)
        }

    }

    /**
     * Does nothing when the layout has no loading_text view.
     */
    fun setMessage(text: String) {
        loadingText?.text = text
    }

}
