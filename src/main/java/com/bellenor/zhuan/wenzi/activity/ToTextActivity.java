/*
 * Reads a MediaModel from the intent, shows its name, and passes its path to
 * BaiduSpeech.recognizeSpeech under a loading dialog. The callback shows the text or an error tip.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.entity.MediaModel;
import com.bellenor.zhuan.wenzi.ocr.BaiduSpeech;
import com.bellenor.zhuan.wenzi.ocr.OcrCallback;

/**
 * Turns the audio file of extra "model" (a MediaModel) into text.
 */
public class ToTextActivity extends BaseActivity {
    private QMUITopBarLayout topBar;
    private TextView resultText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_to_text;
    }

    @Override
    protected void initViews() {
        topBar = findViewById(R.id.top_bar);
        topBar.setTitle("音频转文字");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        TextView nameText = findViewById(R.id.tv_to_text_name);
        resultText = findViewById(R.id.tv_to_text_result);

        // Read through its Serializable form, which MediaModel also implements alongside
        // Parcelable.
        MediaModel model = (MediaModel) getIntent().getSerializableExtra("model");
        // A missing model or an empty path closes the screen before any request is made.
        if (model == null || TextUtils.isEmpty(model.getPath())) {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        nameText.setText(model.getName());

        showLoading("识别中...");
        BaiduSpeech.recognizeSpeech(this, model.getPath(), new OcrCallback() {
            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
                // Shown untrimmed; a null or empty result shows the placeholder text instead.
                resultText.setText(TextUtils.isEmpty(result) ? "未识别到文字" : result);
            }

            @Override
            public void onError(String errorMessage) {
                dismissLoadingDialog();
                showErrorTip(topBar, "识别失败！");
            }
        });
    }
}
