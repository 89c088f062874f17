/*
 * Custom dislike dialog for banner ads. It flattens the ad's filter words into one level, shows
 * each as a plain text row, and on a tap dismisses itself and hands the chosen word to the
 * DislikeListener. The layout and list view IDs it returns tell the TTDislikeDialogAbstract base
 * which views to use. AdManager.showBannerAd builds it, sets the listener and attaches it to the
 * ad.
 */
package com.almefen.to.text.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeListView;
import com.almefen.to.text.R;

import java.util.ArrayList;
import java.util.List;

public class DislikeDialog extends TTDislikeDialogAbstract {
    final DislikeInfo dislikeInfo;
    /**
     * Built once in the constructor and never null, since flattenFilterWords always returns a
     * list.
     */
    final List<FilterWord> filterWords;
    /**
     * May stay null; a tap then only dismisses the dialog.
     */
    private DislikeListener listener;

    public void setDislikeListener(DislikeListener l) {
        this.listener = l;
    }

    public DislikeDialog(Context context, DislikeInfo dislikeInfo) {
        super(context);
        this.dislikeInfo = dislikeInfo;
        this.filterWords = flattenFilterWords(dislikeInfo.getFilterWords());
    }

    // 将带二级选项的过滤词展开成一层列表
    private List<FilterWord> flattenFilterWords(List<FilterWord> filterWords) {
        List<FilterWord> list = new ArrayList<>();
        if (filterWords != null) {
            for (FilterWord filterWord : filterWords) {
                // Example: [A with options [B, C], D] becomes [B, C, D], and A itself is dropped;
                // options that have their own options are expanded again by the recursive call. A
                // null list gives an empty list.
                if (filterWord.hasSecondOptions()) {
                    list.addAll(flattenFilterWords(filterWord.getOptions()));
                } else {
                    list.add(filterWord);
                }
            }
        }
        return list;
    }

    public void setDislikeCallback(DislikeCallback l) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ID is the same one returned by getTTDislikeListViewIds.
        TTDislikeListView listView = findViewById(R.id.lv_dislike_custom);
        listView.setAdapter(new FilterWordAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses before notifying, so the listener runs while the dialog is already
                // closing.
                dismiss();
                if (listener != null) {
                    FilterWord filterWord = null;
                    // A failed lookup or cast is swallowed, and the listener then receives null.
                    try {
                        filterWord = (FilterWord) parent.getAdapter().getItem(position);
                    } catch (Throwable ignored) {
                    }
                    listener.onFilterWordSelected(filterWord);
                }
            }
        });
    }

    public interface DislikeListener {
        void onFilterWordSelected(FilterWord filterWord);
    }

    public interface DislikeCallback {

    }

    @Override
    public int getLayoutId() {
        return R.layout.login_dialog_dislike;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public int[] getTTDislikeListViewIds() {
        return new int[]{R.id.lv_dislike_custom};
    }

    // ListView适配器
    class FilterWordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count is the size of the flattened list, so second-level options appear as rows
            // but their parents do not.
            return filterWords == null ? 0 : filterWords.size();
        }

        @Override
        public Object getItem(int position) {
            return filterWords == null ? null : filterWords.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as IDs because the list is filled only in the constructor.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on each call rather than reusing convertView; the padding of
            // 40 is in pixels, as setPadding takes pixels.
            FilterWord filterWord = (FilterWord) getItem(position);

            TextView textView = new TextView(getContext());
            textView.setPadding(40, 40, 40, 40);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setText(filterWord.getName());
            return textView;
        }
    }
}
