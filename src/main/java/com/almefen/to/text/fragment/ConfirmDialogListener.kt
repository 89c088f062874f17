package com.almefen.to.text.fragment

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

/**
 * Shared dialog action that only dismisses the dialog. The dialog must be non-null.
 */
internal object ConfirmDialogListener : c.b {
    override fun a(dialog: b?, index: Int) {
        dialog!!.dismiss()
    }
}
