/*
 * Shows a list of drawable resource ids, one image per row, and sets each Integer directly as that
 * row's image.
 */
package com.almefen.to.text.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.almefen.to.text.R;

import java.util.List;

public class MineAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    public MineAdapter(List<Integer> data) {
        super(R.layout.item_mine, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        // The item is used as a resource id, so it must name an existing drawable.
        helper.setImageResource(R.id.iv_item_mine, item);
    }
}
