package com.almefen.to.text.loginAndVip.ui

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

object DismissClickListener : c.b {
    override fun a(dialog: b, index: Int) {
        dialog.dismiss()
    }

}
