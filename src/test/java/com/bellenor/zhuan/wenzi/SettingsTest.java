package com.bellenor.zhuan.wenzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.bellenor.zhuan.wenzi.activity.FeedbackActivity;
import com.bellenor.zhuan.wenzi.activity.LauncherActivity;
import com.bellenor.zhuan.wenzi.activity.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsEntriesOpenFeedbackAndTheMatchingPages() {
        LauncherActivity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        main.findViewById(R.id.tab_setting).performClick();
        int[] entries = {R.id.feedback, R.id.policy, R.id.layoutPrivacy};
        String[] pages = {null, "user_agreement.html", "privacy_policy.html"};
        for (int i = 0; i < entries.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(entries[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            if (pages[i] == null) {
                assertEquals(FeedbackActivity.class.getName(), opened.getComponent().getClassName());
                continue;
            }
            assertEquals(PrivacyActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(i == 1 ? 1 : 0, opened.getIntExtra("type", -1));
            PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, opened).setup().get();
            WebView web = page.findViewById(R.id.web_privacy);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void feedbackRefusesEmptyTextAndSendsWrittenText() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        assertFalse(feedback.isFinishing());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("识别很准");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        Intent sent = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("识别很准", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }
}
