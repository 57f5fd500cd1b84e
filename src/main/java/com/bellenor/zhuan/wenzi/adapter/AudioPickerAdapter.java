/*
 * Binds a list of audio items as rows with a play/pause icon, a check icon and a duration, and
 * tracks one playing position and one checked position, each -1 when there is none. Check taps are
 * handled inside the adapter, which redraws the old and new rows. Play taps go to the listener
 * with the current and tapped positions, and the caller then calls setPlayingPosition to swap the
 * icons. The row height is computed once and shared by every row.
 */
package com.bellenor.zhuan.wenzi.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.entity.MediaModel;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.List;

public class AudioPickerAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    private AudioPickerListener listener;

    private int playingPosition = -1;
    private int checkedPosition = -1;
    /**
     * Zero means the height is not yet computed; convert fills it on the first bind.
     */
    private int itemHeight = 0;

    public AudioPickerAdapter(List<MediaModel> data) {
        super(R.layout.item_picker_audio, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        // The row height is worked out once, on first bind, and reused; the value is the result of
        // the first getScreenWidth call minus dp2px(25), divided by 4, and both helpers take the context.
        if (itemHeight == 0) {
            itemHeight = (QMUIDisplayHelper.getScreenWidth(getContext()) - QMUIDisplayHelper.dp2px(getContext(), 25)) / 4;
        }

        // Both boxes in a row get the same computed height before the row is laid out.
        helper.getView(R.id.v_item1).getLayoutParams().height = itemHeight;
        helper.getView(R.id.v_item2).getLayoutParams().height = itemHeight;

        ImageView img1 = helper.getView(R.id.iv_item1);
        ImageView img2 = helper.getView(R.id.iv_item2);
        // The position is looked up when the row is bound and is captured by the click lambdas
        // below.
        int position = getItemPosition(item);
        img1.setImageResource(position == playingPosition ? R.mipmap.ic_picker_audio_pause : R.mipmap.ic_picker_audio_play);
        img2.setImageResource(position == checkedPosition ? R.mipmap.ic_picker_audio_check : R.mipmap.ic_picker_audio_check_f);
        helper.setText(R.id.tv_item, item.getDuration());

        // The check icon works even without a listener, since the selection lives in the adapter;
        // the play icon is wired only once a listener is set.
        img2.setOnClickListener(v -> onCheckClick(position, v));
        if (listener != null) {
            img1.setOnClickListener(v -> onPlayClick(item, position, v));
        }
    }

    /**
     * Tapping the checked row clears the check; tapping another row moves the check there.
     * Example: with row 2 checked, tapping row 5 redraws row 2 and then row 5, and tapping row 5
     * again sets -1 and redraws row 5.
     */
    private void onCheckClick(int position, View v) {
        if (position == checkedPosition) {
            checkedPosition = -1;
        } else {
            int oldCheckedPosition = checkedPosition;
            checkedPosition = position;
            if (oldCheckedPosition != -1) {
                notifyItemChanged(oldCheckedPosition);
            }
            position = checkedPosition;
        }
        notifyItemChanged(position);
    }

    private void onPlayClick(MediaModel item, int position, View v) {
        // Passes the previous playing position and the tapped one; playingPosition itself changes
        // only through setPlayingPosition.
        listener.onItemAction(item, playingPosition, position);
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public AudioPickerAdapter setListener(AudioPickerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Redraws the old row and the new row, skipping either one that is -1; pass -1 to show no row
     * as playing.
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

    public interface AudioPickerListener {
        void onItemAction(MediaModel item, int oldP, int curP);
    }
}
