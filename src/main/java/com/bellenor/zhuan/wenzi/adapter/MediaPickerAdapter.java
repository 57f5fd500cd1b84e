/*
 * Shows media candidates as a grid of thumbnails, each with a check box and, for non-image items,
 * a duration. The chosen items are kept in an ordered list. Taps go through onItemClick, which
 * toggles membership in that list, enforces the count limit and redraws the touched cells, and
 * convert reads the same list to set each check box. Audio items show a fixed icon; other items
 * load their path through Glide.
 */
package com.bellenor.zhuan.wenzi.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.entity.MediaModel;
import com.bellenor.zhuan.wenzi.util.MediaPickRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select grid limited to maxCount items, handling its own item clicks through the listener registered
 * in the constructor.
 */
public class MediaPickerAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> implements OnItemClickListener {
    private final int maxCount;
    /**
     * Items keep the order in which they were picked; getSelectedItems hands out this same list,
     * not a copy.
     */
    private final ArrayList<MediaModel> selectedItems = new ArrayList<>();
    private SelectionLimitListener listener;

    public MediaPickerAdapter(List<MediaModel> data, int maxCount) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCount = maxCount;
    }

    /**
     * Starts with the given items already selected; the list must be non-null, because addAll
     * throws on null.
     */
    public MediaPickerAdapter(List<MediaModel> data, int maxCount, ArrayList<MediaModel> selected) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCount = maxCount;
        selectedItems.clear();
        selectedItems.addAll(selected);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 qmuiRadiusImageView = helper.getView(R.id.qiv2_item);
        // Audio gets a centred icon; every other flag is treated as a loadable path and cropped to
        // fill the cell.
        if (item.getFlag() == MediaPickRequest.FLAG_AUDIO) {
            qmuiRadiusImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            qmuiRadiusImageView.setImageResource(R.drawable.icon_audio);
        } else {
            qmuiRadiusImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(item.getPath()).into(qmuiRadiusImageView);
        }

        CheckBox checkBox = helper.getView(R.id.cb_item);
        // The check box is set from selectedItems on every bind, so a recycled cell does not keep
        // a stale state.
        checkBox.clearFocus();
        checkBox.setChecked(selectedItems.contains(item));

        TextView tv = helper.getView(R.id.tv_item);
        // Only images hide the duration label; audio and any other flag show it.
        if (item.getFlag() == MediaPickRequest.FLAG_IMAGE) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(item.getDuration());
        }
    }

    public ArrayList<MediaModel> getSelectedItems() {
        return selectedItems;
    }

    public void setListener(SelectionLimitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        MediaModel data = getItem(position);
        // Tapping a selected item removes it. Example with maxCount 3: at 3 selected, a new item
        // triggers the listener and nothing changes; at 2 selected, the item is added and its cell
        // redrawn.
        if (selectedItems.contains(data)) {
            selectedItems.remove(data);
        } else {
            // With maxCount 1, a new item replaces the old one instead of hitting the limit, and
            // the old cell is redrawn first.
            if (maxCount == 1 && selectedItems.size() == maxCount) {
                // single choice: replace the current selection
                int p = getItemPosition(selectedItems.get(0));
                selectedItems.clear();
                notifyItemChanged(p);
            } else if (selectedItems.size() == maxCount) {
                // At the limit, the adapter reports it and leaves the selection unchanged; with
                // maxCount 0 the list starts full, so every new tap lands here.
                if (listener != null) {
                    listener.onSelectionLimitReached();
                }
                return;
            }
            selectedItems.add(data);
        }
        // Redraws the tapped cell in every path except the limit case, which returned early.
        notifyItemChanged(position);
    }

    public interface SelectionLimitListener {
        void onSelectionLimitReached();
    }
}
