/*
 * Lists local audio recordings with name, time, duration and size, and marks one selected row by
 * its background. Row taps and "to text" taps only reach the listener. The selection changes when
 * the caller calls setSelectedPosition, which redraws the row that lost the mark and the row that
 * gained it.
 */
package com.bellenor.zhuan.wenzi.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.entity.MediaModel;

import java.util.List;

public class LocalAudioAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private LocalAudioListener listener;

    public LocalAudioAdapter(List<MediaModel> data) {
        super(R.layout.item_local_audio, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        ImageView imageView = helper.getView(R.id.iv_item);
        int position = getItemPosition(item);
        helper.itemView.setBackgroundResource(position == selectedPosition ? R.mipmap.check_bg : R.mipmap.uncheck_bg);

        helper.setText(R.id.tv_item1, item.getName());
        helper.setText(R.id.tv_item2, item.getTime() + " 时长：" + item.getDuration() + "  " + item.getSize());

        // Without a listener, neither the row nor the to-text button gets a click handler.
        if (listener != null) {
            helper.getView(R.id.tv_item3).setOnClickListener(v -> onToTextClick(item, v));
            helper.itemView.setOnClickListener(v -> onItemClick(item, position, v));
        }
    }

    private void onToTextClick(MediaModel item, View v) {
        listener.onItemToText(item);
    }

    private void onItemClick(MediaModel item, int position, View v) {
        // Reports the current selection and the tapped position; selectedPosition itself is not
        // changed here.
        listener.onItemAction(item, selectedPosition, position);
    }

    public LocalAudioAdapter setListener(LocalAudioListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Example: moving the selection from 1 to 4 redraws rows 1 and 4, while passing -1 redraws
     * only the old row.
     */
    public void setSelectedPosition(int position) {
        int p = selectedPosition;
        selectedPosition = position;

        if (p != -1) {
            notifyItemChanged(p);
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }

    public interface LocalAudioListener {
        void onItemToText(MediaModel item);

        void onItemAction(MediaModel item, int last, int current);
    }
}
