/*
 * A settings screen that clears its top bar title and sends taps on three views to other screens.
 * Feedback opens its own activity, while the agreement and privacy entries both open
 * PrivacyActivity with different type constants. The click wiring for those three ids lives in the
 * companion binder class.
 */
package com.bellenor.zhuan.wenzi.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.activity.FeedbackActivity;
import com.bellenor.zhuan.wenzi.activity.PrivacyActivity;
import com.bellenor.zhuan.wenzi.base.BaseFragment;

public class SettingFragment extends BaseFragment{

    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;

    @BindView(R.id.bannerView)
    FrameLayout bannerView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_ui;
    }

    @Override
    protected void initViews() {
        topBar.setTitle("");

    }

    @OnClick
    public void viewClick(View v) {
        // Any id not wired as a click target falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.policy:
                PrivacyActivity.start(getContext(), PrivacyActivity.TYPE_AGREEMENT);
                break;
            case R.id.layoutPrivacy:
                PrivacyActivity.start(getContext(), PrivacyActivity.TYPE_PRIVACY);
                break;
            default:
                break;
        }
    }
}
