/*
 * A consent dialog shown until the user accepts. showPrivacy reads a boolean from the LuckyPrivacy
 * preferences and shows the dialog only while that value is unset or true, and the accept button
 * writes false. The message text gets two clickable ranges that open the agreement and privacy
 * pages, each tinted with its own colour. onCreate runs its steps in this order because
 * refreshView and initEvent use the views that initView finds.
 */
package com.bellenor.zhuan.wenzi.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.activity.PrivacyActivity;

public class PrivacyDialog extends Dialog {

    private QMUIAlphaImageButton positiveBtn, negativeBtn;
    private TextView messageTv;
    /**
     * Public and may be null, so both button handlers check it before calling.
     */
    public OnClickBottomListener onClickBottomListener;

    // Accepting stores the flag so the dialog is not shown again
    private void onPositiveClicked(View v) {
        dismiss();
        // apply updates the in-memory preferences at once and saves to disk in the background, so
        // a showPrivacy call right after already sees false.
        getContext().getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).edit().putBoolean("first", false).apply();
        if (onClickBottomListener != null) {
            onClickBottomListener.onPositiveClick();
        }
    }

    private void onNegativeClicked(View v) {
        // Declining only closes the dialog and leaves the flag unset, so showPrivacy shows it
        // again next time.
        dismiss();
        if (onClickBottomListener != null) {
            onClickBottomListener.onNegativeClick();
        }
    }

    private void initEvent() {
        positiveBtn.setOnClickListener(this::onPositiveClicked);
        negativeBtn.setOnClickListener(this::onNegativeClicked);
    }

    private void initView() {
        // These ids must exist in dialog_privacy, or the later calls on these fields fail.
        negativeBtn = findViewById(R.id.negtive);
        positiveBtn = findViewById(R.id.positive);
        messageTv = findViewById(R.id.message);
    }

    public PrivacyDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    private void refreshView() {
        String title = "请您先阅读并了解《用户协议》和《隐私政策》" +
                "我们将严格按照上述协议为您提供服务，保护您的信息安全，点击“同意”即表示您已阅读并同意全部条款，可以继续使用我们的产品和服务。";
        SpannableStringBuilder spannableString = new SpannableStringBuilder(title);

        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(), PrivacyActivity.TYPE_AGREEMENT);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(), PrivacyActivity.TYPE_PRIVACY);
            }
        };
        // Offsets count characters of title. Index 8 is the first opening title bracket, so 9 to
        // 13 covers the four characters of the agreement name and 16 to 20 covers the four of the
        // privacy name. Editing the text means recomputing all four offsets.
        spannableString.setSpan(userAgreementSpan, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacySpan, 16, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageTv.setText(spannableString);

        int spanColor = Color.parseColor("#1E88E5");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(spanColor);
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#43A047"));
        // The colour spans reuse the same two ranges, and the agreement and privacy ranges get
        // different colour values.
        spannableString.setSpan(foregroundColorSpan2, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(foregroundColorSpan, 16, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the ClickableSpans are drawn but never receive taps.
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(spannableString);
    }

    public static boolean showPrivacy(Context context, OnClickBottomListener listener) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE);
        boolean shouldShowTips = sharedPreferences.getBoolean("first", true);

        if (shouldShowTips) {
            new PrivacyDialog(context).setOnClickBottomListener(listener).show();
        }

        // True means the dialog was just shown, and false means acceptance was stored earlier.
        return shouldShowTips;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // Outside taps do not dismiss it. setCancelable is left unchanged, so the back key can
        // still cancel the dialog, which calls neither listener and leaves the flag unset.
        setCanceledOnTouchOutside(false);
        initView();
        refreshView();
        initEvent();
    }

    public PrivacyDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // Dialog.show runs onCreate on the first call, so the first show builds the text twice,
        // and later shows rebuild it once.
        refreshView();
    }

    public interface OnClickBottomListener {
        void onNegativeClick();

        void onPositiveClick();
    }
}
