/*
 * Decides from a stored flag whether to ask for consent and, if it asks, shows a non-cancelable
 * dialog whose buttons call the listener. Only 同意 stores the flag, so declining brings the dialog
 * back on the next call.
 */
package com.almefen.to.text.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.almefen.to.text.R;

/** First-run privacy consent; the answer 同意 is remembered. */
public class PrivacyDialog {
    private static final String KEY_AGREED = "privacy_agreed";

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }

    /** Returns true while the consent dialog is shown, false when consent was given before. */
    public static boolean showPrivacy(Activity activity, OnClickBottomListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("privacy", Context.MODE_PRIVATE);
        // Already agreed: no dialog and no listener call, so the caller goes on by itself.
        if (prefs.getBoolean(KEY_AGREED, false)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("用户协议和隐私政策")
                .setMessage("欢迎使用" + activity.getString(R.string.app_name) + "！我们非常重视您的个人信息和隐私保护。"
                        + "使用前请仔细阅读《用户协议》和《隐私政策》，我们将按照其约定收集和使用您的信息。"
                        + "点击“同意”即表示您已阅读并同意上述协议。")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    // Stored before the listener runs, so the flag is set even if the listener
                    // finishes the activity.
                    prefs.edit().putBoolean(KEY_AGREED, true).apply();
                    listener.onPositiveClick();
                })
                .setNegativeButton("不同意", (dialog, which) -> listener.onNegtiveClick())
                .show();
        return true;
    }
}
