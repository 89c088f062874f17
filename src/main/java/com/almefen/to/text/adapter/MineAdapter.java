package com.almefen.to.text.adapter;

import com.chad.library.a.a.a;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.almefen.to.text.R;

import java.util.List;

public class MineAdapter extends a<Integer, BaseViewHolder> {
    public MineAdapter(List<Integer> data) {
        super(R.layout.item_mine, data);
    }

    @Override
    protected void h(BaseViewHolder helper, Integer item) {
        // Each item is itself a drawable resource id and is set directly as the row image.
        helper.setImageResource(R.id.iv_item_mine, item);
    }
}
