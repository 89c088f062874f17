// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract (ad SDK not served): a Dialog that shows the
// subclass's layout.
package com.bytedance.sdk.openadsdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public abstract class TTDislikeDialogAbstract extends Dialog {

    public TTDislikeDialogAbstract(Context context) {
        super(context);
    }

    public abstract int getLayoutId();

    public abstract int[] getTTDislikeListViewIds();

    public abstract ViewGroup.LayoutParams getLayoutParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids from getTTDislikeListViewIds go unused here; Pangle fills those lists with the
        // dislike reasons.
        View content = getLayoutInflater().inflate(getLayoutId(), null);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) setContentView(content);
        else setContentView(content, params);
    }
}
