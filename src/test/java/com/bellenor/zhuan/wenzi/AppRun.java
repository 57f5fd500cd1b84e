/*
 * run drives a chain of Robolectric activities. Each next screen is built by open from the intent
 * the previous one recorded as started. Each screenshot comes from shot, which lays the decor view
 * out at a fixed size and draws it into a bitmap. The main looper is idled after startup and tab
 * clicks so that posted work finishes before the drawing.
 */
package com.bellenor.zhuan.wenzi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bellenor.zhuan.wenzi.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher as a user would, accepts the consent dialog, opens the main
 * screen, each tab and the settings' feedback and agreement screens, and writes a PNG of every
 * screen it shows to target/screens/.
 * Run: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void run() throws Exception {
        // setup runs create, start and resume, so the dialog shown during startup already exists
        // for getLatestDialog.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shot(start.getWindow().getDecorView(), "1-start");
        Dialog consent = ShadowDialog.getLatestDialog();
        shot(consent.getWindow().getDecorView(), "2-consent");
        // Robolectric records the activity this click starts instead of launching it, so the next
        // line reads that intent and open builds the screen by hand.
        consent.findViewById(R.id.positive).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity main = open(next);
        // Runs tasks the main screen posted during startup before it is drawn.
        shadowOf(main.getMainLooper()).idle();
        shot(main.getWindow().getDecorView(), "3-main-tools");
        main.findViewById(R.id.tab_setting).performClick();
        shadowOf(main.getMainLooper()).idle();
        shot(main.getWindow().getDecorView(), "4-main-settings");
        // getNextStartedActivity is read right after each click, so each screen is built from the
        // intent that its own click produced.
        main.findViewById(R.id.feedback).performClick();
        shot(open(shadowOf(main).getNextStartedActivity()).getWindow().getDecorView(), "5-feedback");
        main.findViewById(R.id.policy).performClick();
        shot(open(shadowOf(main).getNextStartedActivity()).getWindow().getDecorView(), "6-agreement");
    }

    /**
     * Loads the target class named by the intent's component and builds it with the same intent so
     * its extras reach the screen; an intent without an explicit component throws a
     * NullPointerException.
     */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void shot(View view, String name) throws Exception {
        // A view never attached to a real window reports zero size, so it falls back to 720 by
        // 1280 pixels, which at xhdpi matches the 360 by 640 dp qualifier.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth() > 0 ? view.getWidth() : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight() > 0 ? view.getHeight() : 1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // If mkdirs fails, opening the stream below throws, so the failure still shows.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
