/*
 * Lists background music names, each row with a play button and a check mark. playingPosition
 * picks the pause icon and selectedPosition picks the used icon, with -1 meaning none. The check
 * mark toggles the selection inside the adapter, and callers read the result with
 * getSelectedPosition. A play tap only reports to the MusicSelectListener, and the play icon
 * changes only through setPlayingPosition.
 */
package com.almefen.to.text.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.almefen.to.text.R;

import java.util.List;

/**
 * 背景音乐适配器
 * 提供音乐列表的展示、播放控制和选择功能
 */
public class MusicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * 音乐选择监听器接口
     */
    public interface MusicSelectListener {
        /**
         * 播放音乐回调
         * @param item 音乐名称
         * @param lastPosition 上一次播放位置
         * @param position 当前播放位置
         */
        void onPlay(String item, int lastPosition, int position);
    }

    // 音乐选择监听器
    private MusicSelectListener listener;
    // 当前播放的位置
    private int playingPosition = -1;
    // 当前选中的位置
    private int selectedPosition = -1;

    /**
     * 构造函数
     * @param data 数据列表
     */
    public MusicAdapter(List<String> data) {
        super(R.layout.item_music, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        // 获取各个组件
        ImageView imageView1 = helper.getView(R.id.iv_item1);
        // The position is looked up from the name at bind time and captured by both click lambdas
        // below.
        int position = getItemPosition(item);

        // 设置播放状态图标
        if (position == playingPosition) {
            imageView1.setImageResource(R.mipmap.ic_pause);
        } else {
            imageView1.setImageResource(R.mipmap.ic_play);
        }

        // 设置音乐名称
        helper.setText(R.id.tv_item, item);

        // 设置选中状态图标
        ImageView imageView2 = helper.getView(R.id.iv_item2);
        if (position == selectedPosition) {
            imageView2.setImageResource(R.mipmap.ic_music_used);
        } else {
            imageView2.setImageResource(R.mipmap.ic_music_used_not);
        }

        // 设置点击监听器
        if (listener != null) {
            imageView1.setOnClickListener(v -> onPlayClick(item, position, v));
            imageView2.setOnClickListener(v -> onCheckClick(position, v));
        }
    }

    /**
     * 处理播放按钮点击
     */
    private void onPlayClick(String item, int position, View view) {
        // The current playingPosition is passed as lastPosition because the tap itself leaves it
        // unchanged.
        listener.onPlay(item, playingPosition, position);
    }

    /**
     * 处理选中按钮点击
     */
    private void onCheckClick(int position, View view) {
        // Tapping the selected row clears the selection, and tapping another row moves it there.
        // For example, with row 1 selected, a tap on row 3 rebinds rows 1 and 3.
        if (selectedPosition == position) {
            updateSelectedPosition(-1);
        } else {
            updateSelectedPosition(position);
        }
    }

    /**
     * 更新选中位置并刷新UI
     * @param newPosition 新的选中位置
     */
    private void updateSelectedPosition(int newPosition) {
        // Rebinding both the previous and the new row keeps at most one used icon, and -1 on
        // either side is skipped.
        int lastPosition = selectedPosition;
        selectedPosition = newPosition;
        if (lastPosition != -1) {
            notifyItemChanged(lastPosition);
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * 获取当前选中的位置
     * @return 选中位置索引，-1表示无选中
     */
    public int getSelectedPosition() {
        // Returns -1 when no music is selected.
        return selectedPosition;
    }

    /**
     * 设置监听器
     * @param listener 监听器实现
     * @return 当前适配器实例，用于链式调用
     */
    public MusicAdapter setListener(MusicSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 设置播放位置并刷新UI
     * @param position 新的播放位置
     */
    public void setPlayingPosition(int position) {
        // The previous and new playing rows are rebound, so a single pause icon remains. Passing
        // -1 rebinds only the old row.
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
