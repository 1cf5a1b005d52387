/*
 * Handles the agreement dialog's buttons. Cancel just closes it, and confirm ticks the given
 * checkbox before closing.
 */
package com.zenvetia.skiff.login

import android.widget.CheckBox

import app.screen.dialog.ConfirmDialog

class ProtocolDialogListener(val box: CheckBox, val dialog: ConfirmDialog) : ConfirmDialog.ConfirmListener {
    override fun onCancel() {
        dialog.dismiss()
    }

    override fun onConfirm() {
        box.isChecked = true
        dialog.dismiss()
    }
}
