/*
 * Shows media items in a grid whose cells are built in code, and keeps an ordered selection capped
 * at max. A tap runs toggle, which looks the item up in the selection by path, removes it if
 * present, and otherwise adds it while there is room; convert then redraws the check mark from the
 * same lookup. The selection is shared state: it may start from a preselected list and is handed
 * out live by getSelectedItems.
 */
package com.almefen.to.text.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almefen.to.text.R;
import com.almefen.to.text.entity.MediaModel;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;

/** Grid of media for PickerMediaActivity: tap to select up to max; a tap past max reports to the listener. */
public class MediaPickerAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    /**
     * Called only when a tap would add an item beyond max; the selection is left unchanged.
     */
    public interface OnSelectionChangeListener {
        void onSelectionChanged();
    }

    private final int max;
    private final ArrayList<MediaModel> selected = new ArrayList<>();
    private OnSelectionChangeListener listener;

    public MediaPickerAdapter(ArrayList<MediaModel> data, int max) {
        // Layout id 0 because onCreateDefViewHolder builds each cell itself.
        super(0, data);
        this.max = max;
        setOnItemClickListener((adapter, view, position) -> toggle(position));
    }

    /**
     * Preselected items are copied into the selection; they are matched later by path, not by
     * identity.
     */
    public MediaPickerAdapter(ArrayList<MediaModel> data, int max, ArrayList<MediaModel> selectedList) {
        this(data, max);
        selected.addAll(selectedList);
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the adapter's own list, so later taps change what the caller holds.
     */
    public ArrayList<MediaModel> getSelectedItems() {
        return selected;
    }

    /** Position in the selection, matched by path since preselected items arrive as copies. */
    private int selectedIndex(MediaModel item) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).getPath().equals(item.getPath())) {
                return i;
            }
        }
        return -1;
    }

    private void toggle(int position) {
        MediaModel item = getItem(position);
        int index = selectedIndex(item);
        if (index >= 0) {
            selected.remove(index);
        } else if (selected.size() >= max) {
            listener.onSelectionChanged();
            return;
        } else {
            selected.add(item);
        }
        // Only the tapped cell is rebound, which refreshes its check mark.
        notifyItemChanged(position);
    }

    /** Square cell built in code: thumbnail, duration label at the bottom, check mark top right. */
    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        FrameLayout cell = new FrameLayout(context);
        // Height is a quarter of the screen width, e.g. 270 px on a 1080 px wide screen.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDisplayMetrics().widthPixels / 4));
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(2, 0, 0, Color.BLACK);
        cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        cell.addView(new ImageView(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return createBaseViewHolder(cell);
    }

    @Override
    protected void convert(BaseViewHolder holder, MediaModel item) {
        // Child 0 is the thumbnail, 1 the duration label and 2 the check mark, in the order
        // onCreateDefViewHolder adds them.
        ViewGroup cell = (ViewGroup) holder.itemView;
        ImageView thumb = (ImageView) cell.getChildAt(0);
        // Audio has no picture, so a fixed icon is shown; other media load through Glide from the
        // path.
        if (item.getMimeType() != null && item.getMimeType().startsWith("audio")) {
            thumb.setImageResource(R.mipmap.ic_picker_audio_play);
        } else {
            Glide.with(getContext()).load(item.getPath()).into(thumb);
        }
        ((TextView) cell.getChildAt(1)).setText(item.getDurationV() > 0 ? item.getDuration() : "");
        ((ImageView) cell.getChildAt(2)).setImageResource(selectedIndex(item) >= 0
                ? R.mipmap.ic_picker_audio_check : R.mipmap.ic_picker_audio_check_f);
    }
}
