package com.almefen.to.text.activity

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

/**
 * Shared stateless button action for dialogs whose only job is to close themselves.
 */
internal object DismissClickListener :c.b{
    override fun a(dialog: b, which: Int) {
        dialog.dismiss()
    }

}
