/*
 * Binds MediaModel rows for the main audio list. Each row has a play button and an action panel
 * that is open under at most one row at a time. Two positions drive rendering, with -1 meaning
 * none for both: playingPosition picks the pause icon, and expandedPosition picks the row whose
 * panel is visible and whose arrow is turned. Action buttons forward the item to an
 * ItemActionListener. The play state changes only through setPlayingPosition, while expansion
 * changes on header taps, setExpandedPosition or collapseExpanded.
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
 * 主音频列表适配器
 * 提供音频列表的展示、播放控制和更多操作功能
 */
public class MainAudioAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    /**
     * 音频项操作监听器接口
     */
    public interface ItemActionListener {
        /**
         * 播放音频回调
         * @param item 音频数据
         * @param lastPosition 上一次播放位置
         * @param position 当前播放位置
         */
        void onPlay(MediaModel item, int lastPosition, int position);

        /**
         * 重命名回调
         * @param item 音频数据
         * @param position 位置
         */
        void onRename(MediaModel item, int position);

        /**
         * 分享音频回调
         * @param item 音频数据
         */
        void onShare(MediaModel item);

        /**
         * 转文字回调
         * @param item 音频数据
         */
        void onToText(MediaModel item);

        /**
         * 裁剪音频回调
         * @param item 音频数据
         */
        void onCut(MediaModel item);

        /**
         * 删除音频回调
         * @param item 音频数据
         */
        void onDelete(MediaModel item);
    }

    // 操作监听器
    private ItemActionListener listener;
    // 当前播放的位置
    private int playingPosition = -1;
    // 当前展开的项位置
    private int expandedPosition = -1;

    /**
     * 构造函数
     * @param data 数据列表
     */
    public MainAudioAdapter(List<MediaModel> data) {
        super(R.layout.item_main2, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        // 获取各个组件
        ImageView playButton = helper.getView(R.id.iv_item1);
        // The position comes from the item at bind time and is captured by every click lambda set
        // below, so a row keeps that index until it is rebound.
        int position = getItemPosition(item);

        // 设置播放状态图标
        if (position == playingPosition) {
            playButton.setImageResource(R.mipmap.ic_pause);
        } else {
            playButton.setImageResource(R.mipmap.ic_play);
        }

        // 设置文本内容
        helper.setText(R.id.tv_item1, item.getName());
        helper.setText(
            R.id.tv_item2,
            item.getDuration() + "  " + item.getSize() + "  " + item.getMimeType()
        );

        // 设置展开/收起图标
        ImageView expandIcon = helper.getView(R.id.iv_item2);
        // Clearing any running animation on the arrow makes the fixed rotation set below the state
        // a recycled view shows.
        expandIcon.clearAnimation();
        
        // 设置点击监听
        helper.getView(R.id.ll_item1).setOnClickListener(v -> onExpandClick(position, expandIcon, helper, v));

        // 更新展开/收起状态
        if (this.expandedPosition == -1) {
            expandIcon.setRotation(0F);
            helper.setGone(R.id.ll_item2, true);
        } else if (this.expandedPosition != position) {
            expandIcon.setRotation(0F);
            helper.setGone(R.id.ll_item2, true);
        } else {
            expandIcon.setRotation(90F);
            helper.setGone(R.id.ll_item2, false);
        }

        // 设置操作按钮监听
        if (listener != null) {
            playButton.setOnClickListener(v -> onPlayClick(item, position, v));
            helper.getView(R.id.ib_item1).setOnClickListener(v -> onToTextClick(item, v));
            helper.getView(R.id.ib_item2).setOnClickListener(v -> onShareClick(item, v));
            helper.getView(R.id.ib_item3).setOnClickListener(v -> onRenameClick(item, position, v));
            helper.getView(R.id.ib_item4).setOnClickListener(v -> onDeleteClick(item, v));
            helper.getView(R.id.ib_item5).setOnClickListener(v -> onCutClick(item, v));
        }
    }

    /**
     * 处理展开/收起点击
     */
    private void onExpandClick(int position, ImageView expandIcon, BaseViewHolder helper, View v) {
        // The tapped row is changed directly on its bound views instead of being rebound, and only
        // a previously open row is refreshed through notifyItemChanged. For example, with row 1
        // open and row 4 tapped, expandedPosition becomes 4, row 1 rebinds as collapsed, and row 4
        // opens in place.
        int lastPosition = this.expandedPosition;
        if (lastPosition == position) {
            this.expandedPosition = -1;
            expandIcon.setRotation(0F);
            helper.setGone(R.id.ll_item2, true);
        } else {
            this.expandedPosition = position;
            // 刷新之前展开的项
            if (lastPosition != -1) {
                notifyItemChanged(lastPosition);
            }
            expandIcon.setRotation(90F);
            helper.setGone(R.id.ll_item2, false);
            // The list scrolls toward the newly opened row so its revealed panel is brought into
            // view.
            getRecyclerView().smoothScrollToPosition(this.expandedPosition);
        }
    }

    /**
     * 处理播放按钮点击
     */
    private void onPlayClick(MediaModel item, int position, View view) {
        // The current playingPosition is handed over as lastPosition; the tap leaves it unchanged,
        // so the icons swap only when setPlayingPosition is called.
        listener.onPlay(item, playingPosition, position);
    }

    /**
     * 处理转文字按钮点击
     */
    private void onToTextClick(MediaModel item, View view) {
        listener.onToText(item);
    }

    /**
     * 处理分享按钮点击
     */
    private void onShareClick(MediaModel item, View view) {
        listener.onShare(item);
    }

    /**
     * 处理重命名按钮点击
     */
    private void onRenameClick(MediaModel item, int position, View view) {
        listener.onRename(item, position);
    }

    /**
     * 处理删除按钮点击
     */
    private void onDeleteClick(MediaModel item, View view) {
        listener.onDelete(item);
    }

    /**
     * 处理裁剪按钮点击
     */
    private void onCutClick(MediaModel item, View view) {
        listener.onCut(item);
    }

    /**
     * 收起当前展开的项
     */
    public void collapseExpanded() {
        // No row is open, so there is nothing to rebind.
        if (this.expandedPosition == -1) {
            return;
        }
        // The field is reset before the old position is passed to notifyItemChanged, so that row reads as
        // collapsed from then on.
        int expandedPosition = this.expandedPosition;
        this.expandedPosition = -1;
        notifyItemChanged(expandedPosition);
    }

    /**
     * 设置操作监听器
     * @param listener 监听器实现
     * @return 当前适配器实例，用于链式调用
     */
    public MainAudioAdapter setListener(ItemActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 设置展开位置并刷新UI
     * @param position 新的展开位置
     */
    public void setExpandedPosition(int position) {
        // The old and new rows are rebound so that only one panel stays open. Passing -1 closes
        // the open row without opening another.
        int lastPosition = this.expandedPosition;
        this.expandedPosition = position;
        if (lastPosition != -1) {
            notifyItemChanged(lastPosition);
        }
        if (this.expandedPosition != -1) {
            notifyItemChanged(this.expandedPosition);
        }
    }

    /**
     * 设置播放位置并刷新UI
     * @param position 新的播放位置
     */
    public void setPlayingPosition(int position) {
        // Only the previous and the new playing rows are rebound. For example, going from 3 to 5
        // rebinds rows 3 and 5, and -1 on either side is skipped.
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
