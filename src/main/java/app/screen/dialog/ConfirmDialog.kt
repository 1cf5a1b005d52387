/*
 * Shows a modal two-button confirmation built from a fixed layout, with an optional title and
 * message. The constructor inflates the layout and wires both buttons, so setDialogText and
 * setButtonTextColors can be called at any point before show. Each button calls the matching
 * listener method and then dismisses the dialog.
 */
package app.screen.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zenvetia.skiff.R

class ConfirmDialog @JvmOverloads constructor(mContext: Context, theme: Int = R.style.confirm_default_dialog) : Dialog(mContext,theme) {
    private var cancelButton: Button? = null
    private var confirmButton: Button? = null
    var contentView: TextView? = null
        private set
    private var titleView: TextView? = null
    var listener: ConfirmListener? = null
    private var dividerView: View? = null

    init {
        initViews()
    }

    private fun initViews() {
        val dialogWindow = this.window
        dialogWindow?.setContentView(R.layout.dialog_confirm_context_layout)
        setCanceledOnTouchOutside(false)
        // The non-null casts throw if the window is missing or the layout lacks any of these four
        // ids, so construction fails instead of leaving a null view; only the divider is optional.
        this.cancelButton = dialogWindow?.findViewById<Button>(R.id.btn_cancel) as Button
        this.confirmButton = dialogWindow?.findViewById<Button>(R.id.btn_sure) as Button
        this.contentView = dialogWindow?.findViewById<TextView>(R.id.tv_content) as TextView
        this.titleView = dialogWindow?.findViewById<TextView>(R.id.tv_title) as TextView
        (dialogWindow?.findViewById<View>(R.id.view_lines))?.also { this.dividerView =  it}

        cancelButton?.setOnClickListener { view ->
            onCancelClick(view)
        }

        confirmButton?.setOnClickListener { view ->
            onConfirmClick(view)
        }
    }

    private fun onCancelClick(view: View) {
        listener?.onCancel()
        this.dismiss()
    }

    private fun onConfirmClick(view: View) {
        listener?.onConfirm()
        this.dismiss()
    }

    fun setDialogText(title: String?, content: String?, sure: String?, cancel: String?) {
        // A null or empty title hides the title view and frees its space.
        if (title == null || title == "") {
            titleView?.visibility = View.GONE
        } else {
            titleView?.visibility = View.VISIBLE
            titleView?.text = title
        }

        // Content has three outcomes: null or empty hides it with GONE, the literal text "null"
        // keeps its space blank with INVISIBLE, and anything else is shown.
        if (content != null && content != ""){
            if (content == "null") {
                contentView?.visibility = View.INVISIBLE
            }else{
                contentView?.visibility = View.VISIBLE
                contentView?.text = content
            }
        }else{
            contentView?.visibility = View.GONE
        }

        // Only null falls back to the built-in default labels; an empty string gives a blank
        // button.
        cancelButton!!.text = cancel ?: "取消"

        confirmButton!!.text = sure ?: "确定"

    }

    fun setButtonTextColors(sureColor: Int, cancelColor: Int) {
        confirmButton?.setTextColor(sureColor)
        // The typeface is reset to normal weight along with the color.
        confirmButton?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)

        cancelButton?.setTextColor(cancelColor)
        cancelButton?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)

    }

   interface ConfirmListener {
        fun onConfirm()

        fun onCancel()
    }
}
