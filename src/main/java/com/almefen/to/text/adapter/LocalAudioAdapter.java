/*
 * Binds MediaModel rows in a list of local audio, showing each row's name, duration, size and
 * type, and a play or pause icon. The icon comes from comparing the row's position with
 * selectedPosition, where -1 means no row. Play and more taps are forwarded to an
 * AudioActionListener and change no state here. Only setSelectedPosition moves the pause icon, by
 * rebinding the old and new rows.
 */
package com.almefen.to.text.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.almefen.to.text.R;
import com.almefen.to.text.entity.MediaModel;

import java.util.List;

/**
 * 本地音频适配器
 * 提供音频列表展示、播放控制和更多操作功能
 */
public class LocalAudioAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    /**
     * 音频操作监听器接口
     */
    public interface AudioActionListener {
        /**
         * 播放音频回调
         * @param item 音频数据
         * @param lastPosition 上一次播放位置
         * @param position 当前播放位置
         */
        void onPlay(MediaModel item, int lastPosition, int position);

        /**
         * 更多操作回调
         * @param item 音频数据
         */
        void onMore(MediaModel item);
    }

    // 操作监听器
    private AudioActionListener listener;
    // 当前选中的位置
    private int selectedPosition = -1;

    /**
     * 构造函数
     * @param data 数据列表
     */
    public LocalAudioAdapter(List<MediaModel> data) {
        super(R.layout.item_local_audio, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        // 获取各个组件
        ImageView imageView = helper.getView(R.id.iv_item);
        // The position is looked up from the item at bind time and captured by the click lambdas
        // below, so a row reports that index until it is rebound.
        int position = getItemPosition(item);

        // 设置播放按钮图标
        if (position == selectedPosition) {
            imageView.setImageResource(R.mipmap.ic_pause);
        } else {
            imageView.setImageResource(R.mipmap.ic_play);
        }

        // 设置文本内容
        helper.setText(R.id.tv_item1, item.getName());
        helper.setText(
            R.id.tv_item2,
            item.getDuration() + "  " + item.getSize() + "  " + item.getMimeType()
        );

        // 设置点击监听器
        if (listener != null) {
            // Both handlers are attached only if a listener was set before this row was bound;
            // rows bound earlier get no click handling until they are rebound.
            helper.getView(R.id.tv_item3).setOnClickListener(v -> onMoreClick(item, v));
            imageView.setOnClickListener(v -> onPlayClick(item, position, v));
        }
    }

    /**
     * 处理更多按钮点击
     */
    private void onMoreClick(MediaModel item, View view) {
        listener.onMore(item);
    }

    /**
     * 处理播放按钮点击
     */
    private void onPlayClick(MediaModel item, int position, View view) {
        // The current selection is passed as lastPosition because the tap itself leaves
        // selectedPosition unchanged.
        listener.onPlay(item, selectedPosition, position);
    }

    /**
     * 设置操作监听器
     * @param listener 监听器实现
     * @return 当前适配器实例，用于链式调用
     */
    public LocalAudioAdapter setListener(AudioActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 设置选中位置并刷新UI
     * @param position 新的选中位置
     */
    public void setSelectedPosition(int position) {
        // Rebinding both the old and the new row leaves a single pause icon, and -1 on either side
        // is skipped. For example, moving from 2 to -1 rebinds only row 2, which turns every row
        // back to play.
        int lastPosition = selectedPosition;
        selectedPosition = position;
        if (lastPosition != -1) {
            notifyItemChanged(lastPosition);
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }
}
