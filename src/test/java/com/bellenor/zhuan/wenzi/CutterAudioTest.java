/*
 * Exercises the audio cutter on a real six-second WAV made by sox, using the run, click, find,
 * waitFor and probe helpers from VideoToAudioTest. Each test starts from the state that open
 * leaves behind. In that state the file is loaded and the shadow player reports 6000 ms. The
 * selection has been dragged to the range from 1 s to 4 s. The tests cover choosing the format and
 * name, saving and checking the cut length, refusing a blank name or a missing model, keeping
 * seeks inside the selection, and releasing the player on destroy.
 */
package com.bellenor.zhuan.wenzi;

import static com.bellenor.zhuan.wenzi.VideoToAudioTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellenor.zhuan.wenzi.activity.CutterAudioActivity;
import com.bellenor.zhuan.wenzi.entity.MediaModel;
import com.bellenor.zhuan.wenzi.util.TimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CutterAudioTest {
    /**
     * Kept so a test can drive the lifecycle through to destroy; a is its activity, which one test
     * replaces with a second instance that has no model.
     */
    ActivityController<CutterAudioActivity> c;
    Activity a;

    /** Opens the cutter on a 6 s WAV and drags the handles to about 1 s - 4 s. */
    @Before
    public void open() throws Exception {
        File wav = new File(Environment.getExternalStorageDirectory(), "song.wav");
        // Makes a 6 s, 440 Hz tone sampled at 16 kHz; the real file is what gets cut and probed.
        run("sox", "-n", "-r", "16000", wav.getPath(), "synth", "6", "sine", "440");
        // Robolectric's player decodes nothing, so every data source reports 6000 ms, and this is
        // the length the time labels are based on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        MediaModel m = new MediaModel();
        m.setPath(wav.getPath());
        // The cast selects the Parcelable overload of putExtra for the "model" extra.
        c = Robolectric.buildActivity(CutterAudioActivity.class, new Intent().putExtra("model", (android.os.Parcelable) m)).setup();
        a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The right handle's x spans the whole 6 s, so w / 6 is one second: the left handle moves
        // right by one second plus a pixel, and the right handle moves left by two seconds minus a
        // pixel, giving 1 s and 4 s.
        float w = a.findViewById(R.id.iv_cutter_right).getX();
        drag(R.id.iv_cutter_left, w / 6 + 1);
        drag(R.id.iv_cutter_right, 1 - w / 3);
        assertEquals("00:00:01", text(R.id.tv_start_time));
        assertEquals("00:00:04", text(R.id.tv_end_time));
    }

    /**
     * A press at x 0 followed by a move to dx drags the handle by dx; no ACTION_UP is sent.
     */
    void drag(int id, float dx) {
        View h = a.findViewById(id);
        h.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        h.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, 0, 0));
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View in(Dialog d, String text) {
        return find(d.getWindow().getDecorView(), text);
    }

    /** Types the name into the name dialog and confirms it; returns that dialog. */
    Dialog name(String name) {
        // The dialog opened by this click is the latest one, read right after it.
        click(a.findViewById(R.id.nameLayout));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) in(d, "请输入名称")).setText(name);
        click(in(d, "确定"));
        return d;
    }

    @Test
    public void cutOneToFourSecondsAsNamedWav() throws Exception {
        click(a.findViewById(R.id.formatLayout));
        click(in(ShadowDialog.getLatestDialog(), "wav"));
        assertEquals("wav", text(R.id.tv_geshi));
        // A valid name closes the dialog.
        assertFalse(name("clip").isShowing());
        click(a.findViewById(R.id.top_bar_right_text));
        // The toast does not appear at once, so the test polls until one exists.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("裁剪已保存~", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The 1 s to 4 s cut must last 3 s, compared as ffprobe prints it with six decimals.
        assertEquals("3.000000", probe(new File(App.getContext().getSaveDir(), "clip.wav"), "format=duration"));
    }

    @Test
    public void blankNameRefused_noModelCloses() {
        // A name made only of whitespace counts as blank: the dialog stays open with a warning,
        // and the label keeps its placeholder.
        assertTrue(name(" \t ").isShowing());
        assertNotNull(in(ShadowDialog.getLatestDialog(), "名称不能为空哦！"));
        assertEquals("点击设置名称", text(R.id.tv_name));

        // Only create runs, with no model extra, and the screen toasts and finishes during
        // onCreate.
        a = Robolectric.buildActivity(CutterAudioActivity.class).create().get();
        assertEquals("音频文件有误！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rewindAndForwardStayInRange() throws Exception {
        // Reads the private player field by reflection, so renaming that field breaks this test.
        Field f = CutterAudioActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        MediaPlayer p = (MediaPlayer) f.get(a);
        // Rewinding from the start stops at the selection start, 1 s, rather than at 0.
        click(a.findViewById(R.id.rewindButton));
        assertEquals("00:00:01", TimeFormatter.format(p.getCurrentPosition()));
        // Five forward steps overshoot the 3 s selection, yet the position stops at its end, 4 s.
        for (int i = 0; i < 5; i++) click(a.findViewById(R.id.forwardButton));
        assertEquals("00:00:04", TimeFormatter.format(p.getCurrentPosition()));
        click(a.findViewById(R.id.playButton)); // playing while the screen goes away
        // Destroying the screen while it plays must free the player; the 100 ms idle lets posted
        // release work run before the check.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(SoundRecordTest.released(a));
    }
}
