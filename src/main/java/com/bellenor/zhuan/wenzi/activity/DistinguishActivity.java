/*
 * Reads a picture path from the intent and decodes a scaled-down bitmap from it. The bitmap is
 * shown, then compressed to JPEG and Base64-encoded for BaiduOcr.recognizeText. The callback
 * closes the loading dialog and shows either the recognised text or an error tip. A missing or
 * unreadable path ends the screen with a toast before any request is made.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.ocr.BaiduOcr;
import com.bellenor.zhuan.wenzi.ocr.OcrCallback;

import java.io.ByteArrayOutputStream;

/**
 * Shows the picture at extra "PicturePath" and the text recognised in it.
 */
public class DistinguishActivity extends BaseActivity {
    /** Longest side, in pixels, the picture is decoded to before it is shown and sent. */
    private static final int MAX_SIDE = 2048;

    private QMUITopBarLayout topBar;
    private TextView resultText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_distinguish;
    }

    @Override
    protected void initViews() {
        topBar = findViewById(R.id.top_bar);
        topBar.setTitle("识别结果");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        ImageView imageView = findViewById(R.id.iv_distinguish);
        resultText = findViewById(R.id.tv_distinguish_result);

        String path = getIntent().getStringExtra("PicturePath");
        // An empty path skips decoding, so the null check below covers both a missing extra and a
        // file that cannot be decoded.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : decodeScaled(path);
        if (bitmap == null) {
            Toast.makeText(this, "图片地址有误！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);

        showLoading("识别中...");
        BaiduOcr.recognizeText(this, toBase64(bitmap), new OcrCallback() {
            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
                // A null or empty result shows the placeholder text; any other result is trimmed
                // before it is shown.
                resultText.setText(TextUtils.isEmpty(result) ? "未识别到文字" : result.trim());
            }

            @Override
            public void onError(String errorMessage) {
                dismissLoadingDialog();
                showErrorTip(topBar, "识别失败！");
            }
        });
    }

    /**
     * Decodes with the smallest power-of-two sample size that keeps both sides within MAX_SIDE;
     * null when the file is not a readable picture.
     */
    private static Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels. If the
        // file cannot be decoded, both stay at -1, the loop below never runs, and the second
        // decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Integer division with a doubling sample. For 5000x3000: at 1, 5000 > 2048; at 2, 2500 >
        // 2048; at 4, 1250 and 750 both fit, so the sample is 4.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; NO_WRAP keeps the Base64 text on one line with no inserted line
        // breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
