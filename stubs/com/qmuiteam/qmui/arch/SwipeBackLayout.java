// Stand-in for QMUI arch's com.qmuiteam.qmui.arch.SwipeBackLayout: a FrameLayout with no swipe gesture, so switching it off changes nothing.
package com.qmuiteam.qmui.arch;

import android.content.Context;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEnableSwipeBack(boolean enableSwipeBack) {
    }
}
