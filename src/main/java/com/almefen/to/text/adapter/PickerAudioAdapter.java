/*
 * Renders audio items in a picker as tall tiles, each showing the duration, a play button and a
 * check mark. The tile height is computed once from the screen height and cached in itemHeight.
 * playingPosition and selectedPosition choose the icons, with -1 meaning none. The check mark
 * toggles the selection inside the adapter, and getSelectedPosition reads it. A play tap only
 * reports to the PickerListener, and the play icon swaps when setPlayingPosition is called.
 */
package com.almefen.to.text.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.almefen.to.text.R;
import com.almefen.to.text.entity.MediaModel;

import java.util.List;

/**
 * 音频选择器适配器
 * 用于在选择器中展示音频列表，支持播放和选择操作
 */
public class PickerAudioAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    /**
     * 选择器操作监听器接口
     */
    public interface PickerListener {
        /**
         * 播放音频回调
         * @param item 音频数据
         * @param lastPosition 上一次播放的位置
         * @param position 当前播放的位置
         */
        void onPlay(MediaModel item, int lastPosition, int position);
    }

    // 选择器监听器
    private PickerListener listener;
    // 当前播放的位置
    private int playingPosition = -1;
    // 当前选中的位置
    private int selectedPosition = -1;
    // 列表项的高度
    private int itemHeight = 0;

    /**
     * 构造函数
     * @param data 数据列表
     */
    public PickerAudioAdapter(List<MediaModel> data) {
        super(R.layout.item_picker_audio, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        // 计算列表项高度
        if (itemHeight == 0) {
            int screenHeight = QMUIDisplayHelper.getScreenHeight(getContext());
            itemHeight = (screenHeight - QMUIDisplayHelper.dp2px(getContext(), 25)) / 4;
        }

        // 设置视图高度
        View view1 = helper.getView(R.id.v_item1);
        // Both views get the same cached height by writing to their existing layout params.
        view1.getLayoutParams().height = itemHeight;
        View view2 = helper.getView(R.id.v_item2);
        view2.getLayoutParams().height = itemHeight;

        // 获取各个组件
        ImageView imageView1 = helper.getView(R.id.iv_item1);
        ImageView imageView2 = helper.getView(R.id.iv_item2);
        // The position is taken from the item at bind time and captured by both click lambdas.
        int position = getItemPosition(item);

        // 设置播放按钮状态
        if (position == playingPosition) {
            imageView1.setImageResource(R.mipmap.ic_picker_audio_pause);
        } else {
            imageView1.setImageResource(R.mipmap.ic_picker_audio_play);
        }

        // 设置选中状态
        if (position == selectedPosition) {
            imageView2.setImageResource(R.mipmap.ic_picker_audio_check);
        } else {
            imageView2.setImageResource(R.mipmap.ic_picker_audio_check_f);
        }

        // 设置音频时长文本
        helper.setText(R.id.tv_item, item.getDuration());

        // 设置点击监听器
        imageView2.setOnClickListener(v -> onCheckClick(position, v));
        if (listener != null) {
            imageView1.setOnClickListener(v -> onPlayClick(item, position, v));
        }
    }

    /**
     * 处理播放按钮点击
     */
    private void onPlayClick(MediaModel item, int position, View view) {
        listener.onPlay(item, playingPosition, position);
    }

    /**
     * 处理选中按钮点击
     */
    private void onCheckClick(int position, View view) {
        // Deselecting rebinds only the tapped row. Selecting rebinds the old row, if any, and then
        // the new one; for example, going from 0 to 2 rebinds rows 0 and 2.
        if (position == selectedPosition) {
            selectedPosition = -1;
            notifyItemChanged(position);
            return;
        }
        int lastPosition = selectedPosition;
        selectedPosition = position;
        if (lastPosition != -1) {
            notifyItemChanged(lastPosition);
        }
        notifyItemChanged(selectedPosition);
    }

    /**
     * 获取当前选中的位置
     * @return 选中位置索引
     */
    public int getSelectedPosition() {
        // Returns -1 when nothing is selected.
        return selectedPosition;
    }

    /**
     * 设置监听器
     * @param listener 监听器实现
     * @return 当前适配器实例，用于链式调用
     */
    public PickerAudioAdapter setListener(PickerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 设置播放位置并刷新UI
     * @param position 新的播放位置
     */
    public void setPlayingPosition(int position) {
        // The previous and new playing rows are rebound, and -1 on either side is skipped.
        int lastPosition = playingPosition;
        playingPosition = position;
        if (lastPosition != -1) {
            notifyItemChanged(lastPosition);
        }
        if (playingPosition != -1) {
            notifyItemChanged(playingPosition);
        }
    }
}
