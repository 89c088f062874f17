/*
 * Shows a non-cancelable QMUI message dialog that the user can leave only through one of its
 * buttons, each of which reports the choice to the listener.
 */
package com.almefen.to.text.loginAndVip.ui;

import android.app.Activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

/** Asks to watch an ad before going on; offers skipping only when canSkip. */
public class AdPromptDialog {

    public static QMUIDialog show(Activity activity, AdPromptListener listener, boolean canSkip) {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity)
                .setTitle("温馨提示")
                .setMessage("观看一段广告后即可继续使用该功能")
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        if (canSkip) {
            // Each action dismisses before calling the listener, so the dialog is already gone
            // when the listener runs.
            builder.addAction("跳过", (dialog, index) -> {
                dialog.dismiss();
                listener.onSkip();
            });
        }
        builder.addAction("观看广告", (dialog, index) -> {
            dialog.dismiss();
            listener.onWatchAd();
        });
        return builder.show();
    }
}
