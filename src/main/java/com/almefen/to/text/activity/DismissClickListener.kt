/*
 * A single shared, stateless dialog action that only closes the dialog it is attached to.
 */
package com.almefen.to.text.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

internal object DismissClickListener :QMUIDialogAction.ActionListener{
    override fun onClick(dialog: QMUIDialog, which: Int) {
        dialog.dismiss()
    }

}
