/*
 * Registers on EventBus in initViews and unregisters in onDestroy. A pager holds the tools and
 * settings fragments, and each page's position matches its index in the tabs array. Tapping a tab
 * jumps the pager to that page, and each page change recolours the tabs. The record entry opens
 * SoundRecordActivity, the mix entry opens PickerAudioActivity, and a SOUND_RECORD_TURN event
 * opens LocalAudioActivity.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.adapter.MediaPagerAdapter;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.base.BaseFragment;
import com.bellenor.zhuan.wenzi.entity.MessageEvent;
import com.bellenor.zhuan.wenzi.fragment.SettingFragment;
import com.bellenor.zhuan.wenzi.fragment.Tab2Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Main screen: the tools page and the settings page in a pager switched from the bottom bar, which
 * also holds the record and mix entries. A confirmed recording opens the local audio list.
 */
public class LauncherActivity extends BaseActivity {
    private static final int COLOR_SELECTED = Color.parseColor("#1976D2");
    private static final int COLOR_NORMAL = Color.parseColor("#757575");

    private ViewPager viewPager;
    private TextView[] tabs;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initViews() {
        EventBus.getDefault().register(this);
        viewPager = findViewById(R.id.view_pager);
        // The order must match the pages list below, because tab i selects page i and updateTabs
        // highlights by the same index.
        tabs = new TextView[]{findViewById(R.id.tab_tools), findViewById(R.id.tab_setting)};

        ArrayList<BaseFragment> pages = new ArrayList<>();
        pages.add(new Tab2Fragment());
        pages.add(new SettingFragment());
        viewPager.setAdapter(new MediaPagerAdapter(getSupportFragmentManager(), pages));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }
        });
        for (int i = 0; i < tabs.length; i++) {
            final int position = i;
            // position is a final copy of i for the lambda; false switches pages without the
            // scroll animation.
            tabs[i].setOnClickListener(v -> viewPager.setCurrentItem(position, false));
        }
        // onPageSelected is not called for the page shown at start, so the first tab is
        // highlighted by hand.
        updateTabs(0);

        findViewById(R.id.tab_record).setOnClickListener(v ->
                startActivity(new Intent(this, SoundRecordActivity.class)));
        findViewById(R.id.tab_mix).setOnClickListener(v -> {
            Intent intent = new Intent(this, PickerAudioActivity.class);
            intent.putExtra("flag", 2);
            startActivity(intent);
        });
    }

    /**
     * MAIN mode delivers the event on the main thread whichever thread posted it, so startActivity
     * can be called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getCode() == MessageEvent.SOUND_RECORD_TURN) {
            startActivity(new Intent(this, LocalAudioActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs the register call in initViews, so no events reach this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Sets both the selected state and the text colour, so exactly the tab at current is
     * highlighted and all others are normal.
     */
    private void updateTabs(int current) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == current);
            tabs[i].setTextColor(i == current ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }
}
