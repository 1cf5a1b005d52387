/*
 * Offers a bottom-anchored choice between picking from the album, taking a picture, or cancelling.
 * Each option dismisses the dialog first and then calls the listener, so the dialog is already
 * closed when the listener runs. Cancel only dismisses and reports nothing to the listener.
 */
package app.screen.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.zenvetia.skiff.R

class MediaDialog @JvmOverloads constructor(mContext: Context, theme: Int = R.style.confirm_default_dialog) : Dialog(mContext, theme) {
    /**
     * Optional; with no listener set, the options still close the dialog.
     */
    var listener: MediaListener? = null

    init {
        initViews()
    }

    private fun initViews() {
        val dialogWindow = this.window
        dialogWindow?.setContentView(R.layout.dialog_media)

        dialogWindow?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)

        // Any id missing from the layout is skipped by the safe calls, which leaves that option
        // without a click handler.
        dialogWindow?.findViewById<TextView>(R.id.tv_select_from_album)?.setOnClickListener { view ->
            onSelectAlbumClick(view)
        }

        dialogWindow?.findViewById<TextView>(R.id.tv_take_picture)?.setOnClickListener { view ->
            onTakePictureClick(view)
        }

        dialogWindow?.findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener { view ->
            onCancelClick(view)
        }
    }

    private fun onSelectAlbumClick(view: View) {
        dismiss()
        listener?.onSelectAlbum()
    }

    private fun onTakePictureClick(view: View) {
        dismiss()
        listener?.onTakePicture()
    }

    interface MediaListener {
        fun onSelectAlbum()

        fun onTakePicture()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

}
