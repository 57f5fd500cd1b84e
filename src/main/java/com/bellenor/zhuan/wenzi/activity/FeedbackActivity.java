/*
 * Reads the feedback text and, when it is not blank, offers it to any app that accepts plain-text
 * ACTION_SEND. The screen closes after the send attempt.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.base.BaseActivity;

/**
 * Takes the user's feedback and hands it to another app with ACTION_SEND.
 */
public class FeedbackActivity extends BaseActivity {
    private EditText feedbackEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews() {
        QMUITopBarLayout topBar = findViewById(R.id.top_bar);
        topBar.setTitle("意见反馈");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        feedbackEdit = findViewById(R.id.et_feedback);
        findViewById(R.id.btn_feedback_submit).setOnClickListener(v -> {
            // Sent trimmed; blank text is refused and the screen stays.
            String text = feedbackEdit.getText().toString().trim();
            if (text.isEmpty()) {
                showErrorTip(v, "请输入反馈内容！");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                // If no app can take the intent, ActivityNotFoundException is thrown; it is caught
                // and shown as a toast instead of crashing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "没有可以发送反馈的应用！", Toast.LENGTH_SHORT).show();
            }
            // Reached whether or not a sending app was found, so after any non-blank submit the
            // screen closes and the typed text is gone.
            finish();
        });
    }
}
