/*
 * Lists music titles, each row with a play/pause icon and a use icon, and tracks one playing and
 * one checked position (-1 for none). Play taps go to the listener with the old and tapped
 * positions and change nothing until the caller calls setPlayingPosition. Use taps toggle the
 * checked row inside the adapter. Both click handlers are attached only once a listener is set.
 */
package com.bellenor.zhuan.wenzi.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bellenor.zhuan.wenzi.R;

import java.util.List;

public class MusicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private MusicListener listener;

    private int playingPosition = -1;
    private int checkedPosition = -1;

    public MusicAdapter(List<String> data) {
        super(R.layout.item_music, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        ImageView imageView = helper.getView(R.id.iv_item1);
        // The position is captured at bind time for the click handlers below.
        int position = getItemPosition(item);
        imageView.setImageResource(position == playingPosition ? R.mipmap.ic_pause : R.mipmap.ic_play);

        helper.setText(R.id.tv_item, item);

        ImageView img2 = helper.getView(R.id.iv_item2);
        img2.setImageResource(position == checkedPosition ? R.mipmap.ic_music_used : R.mipmap.ic_music_used_not);

        if (listener != null) {
            imageView.setOnClickListener(v -> onPlayClick(item, position, v));
            img2.setOnClickListener(v -> onCheckClick(position, v));
        }
    }

    private void onPlayClick(String item, int position, View v) {
        listener.onMusicAction(item, playingPosition, position);
    }

    private void onCheckClick(int position, View v) {
        // Tapping the checked row maps to -1 and clears it; any other row becomes the new check.
        // Example: with row 3 checked, tapping 3 clears it and redraws row 3, while tapping 6
        // redraws rows 3 and 6.
        position = (checkedPosition != position) ? position : -1;
        setCheckedPosition(position);
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    /**
     * Redraws only real rows, skipping -1 on either side.
     */
    private void setCheckedPosition(int p) {
        int oldCheckedPosition = checkedPosition;
        checkedPosition = p;

        if (oldCheckedPosition != -1) {
            notifyItemChanged(oldCheckedPosition);
        }
        if (checkedPosition != -1) {
            notifyItemChanged(checkedPosition);
        }
    }

    public MusicAdapter setListener(MusicListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Applies the same redraw rule as setCheckedPosition, here to the play icons.
     */
    public void setPlayingPosition(int position) {
        int oldPlayingPosition = playingPosition;
        playingPosition = position;

        if (oldPlayingPosition != -1) {
            notifyItemChanged(oldPlayingPosition);
        }
        if (playingPosition != -1) {
            notifyItemChanged(playingPosition);
        }
    }

    public interface MusicListener {
        void onMusicAction(String item, int oldP, int curP);
    }
}
