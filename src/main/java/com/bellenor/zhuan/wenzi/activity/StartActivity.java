/*
 * Shows the privacy dialog at launch and then opens LauncherActivity or closes the app. When
 * showPrivacy returns false, LauncherActivity opens at once.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.content.Intent;

import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.view.PrivacyDialog;

public final class StartActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }
    @Override
    protected void initViews(){
        // When the dialog is shown, the user's choice decides: accepting opens LauncherActivity,
        // declining finishes without it.
        if (!PrivacyDialog.showPrivacy(this,new PrivacyDialog.OnClickBottomListener(){
            @Override
            public void onPositiveClick() {
                startActivity(new Intent(StartActivity.this, LauncherActivity.class));
                StartActivity.this.finish();
            }
            @Override
            public void onNegativeClick() {
                StartActivity.this.finish();
            }
        })) {
            startActivity(new Intent(StartActivity.this, LauncherActivity.class));
            finish();
        }
    }
}
