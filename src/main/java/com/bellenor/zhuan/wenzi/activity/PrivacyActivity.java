/*
 * Shows one of two bundled HTML pages in a ProgressWebView, chosen by the int extra "type" that
 * start() sets. Back first steps back through the web view and closes the screen only when that
 * does not handle it.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.view.ProgressWebView;

/**
 * Shows the user agreement (type 1) or the privacy policy (type 0) from the app's assets.
 */
public class PrivacyActivity extends BaseActivity {
    public static final int TYPE_PRIVACY = 0;
    public static final int TYPE_AGREEMENT = 1;
    public static final String URL_AGREEMENT = "file:///android_asset/user_agreement.html";
    public static final String URL_PRIVACY = "file:///android_asset/privacy_policy.html";

    private ProgressWebView webView;

    /**
     * A context that is not an Activity (a dialog's, the application's) starts it in a new task.
     */
    public static void start(Context ctx, int type) {
        Intent intent = new Intent(ctx, PrivacyActivity.class);
        intent.putExtra("type", type);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform refuses the start.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void initViews() {
        // Only 1 selects the agreement; a missing extra or any other value shows the privacy
        // policy.
        boolean agreement = getIntent().getIntExtra("type", TYPE_PRIVACY) == TYPE_AGREEMENT;
        QMUITopBarLayout topBar = findViewById(R.id.top_bar);
        topBar.setTitle(agreement ? "用户协议" : "隐私政策");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        webView = findViewById(R.id.web_privacy);
        webView.loadUrl(agreement ? URL_AGREEMENT : URL_PRIVACY);
    }

    @Override
    public void onBackPressed() {
        // Closes when the view is not yet set or when onBack returns false.
        if (webView == null || !webView.onBack()) {
            finish();
        }
    }
}
