package com.bellenor.zhuan.wenzi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.zhuan.wenzi.activity.LauncherActivity;
import com.bellenor.zhuan.wenzi.activity.MediaPickerActivity;
import com.bellenor.zhuan.wenzi.activity.VideoToAudioActivity;
import com.bellenor.zhuan.wenzi.adapter.MediaPickerAdapter;
import com.bellenor.zhuan.wenzi.entity.MediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoToAudioTest {
    File saveDir;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        saveDir = new File(App.getContext().getSaveDir());
    }

    /** Runs a host tool to the end and returns its output. */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static String probe(File f, String entry) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", f.getPath());
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view under root showing text (or hint), or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText()) || text.contentEquals(((TextView) root).getHint() + ""))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Clicks v, or its nearest clickable ancestor, and idles. */
    static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity convert(Intent intent, boolean wav) throws Exception {
        ShadowToast.reset();
        Activity a = Robolectric.buildActivity(VideoToAudioActivity.class, intent).setup().get();
        assertNotNull(find(a.getWindow().getDecorView(), "格式：MP4"));
        if (wav) click(a.findViewById(R.id.rbVideoToAudioWav));
        click(a.findViewById(R.id.top_bar_right_image));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return a;
    }

    @Test
    public void pickVideoFromToolsTabThenConvertToMp3AndWav() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        run("ffmpeg", "-f", "lavfi", "-i", "testsrc", "-f", "lavfi", "-i", "sine", "-t", "2", video.getPath());

        Activity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(main.findViewById(R.id.shipin));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_media);
        waitFor(() -> grid.getChildCount() > 0);
        click(grid.getChildAt(0));
        click(picker.findViewById(R.id.top_bar_right_image));
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(video.getPath(), open.getStringExtra("videoPath"));
        for (boolean wav : new boolean[]{false, true}) {
            assertTrue(convert(open, wav).isFinishing());
            assertEquals("转换成功~", ShadowToast.getTextOfLatestToast());
        }
        String[] out = saveDir.list();
        Arrays.sort(out);
        assertTrue(out[0].endsWith(".mp3") && out[1].endsWith(".wav") && out.length == 2);
        for (String f : out) assertEquals(2.0, Double.parseDouble(probe(new File(saveDir, f), "format=duration")), 0.15);
        assertEquals("16000", probe(new File(saveDir, out[1]), "stream=sample_rate"));
    }

    @Test
    public void pickerRules() {
        Intent pick = new Intent().putExtra("flag", 2);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
        click(picker.findViewById(R.id.top_bar_right_image));
        assertFalse(picker.isFinishing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请选择文件！"));

        ArrayList<MediaModel> items = new ArrayList<>();
        for (String p : new String[]{"/a.mp4", "/b.mp4", "/c.mp4"}) {
            MediaModel m = new MediaModel();
            m.setPath(p);
            items.add(m);
        }
        MediaPickerAdapter single = new MediaPickerAdapter(items, 1);
        single.onItemClick(single, null, 0);
        single.onItemClick(single, null, 1);
        assertEquals(items.subList(1, 2), single.getSelectedItems());

        boolean[] told = {false};
        MediaPickerAdapter two = new MediaPickerAdapter(items, 2);
        two.setListener(() -> told[0] = true);
        for (int i = 0; i < 3; i++) two.onItemClick(two, null, i);
        assertTrue(told[0]);
        assertEquals(items.subList(0, 2), two.getSelectedItems());
    }

    @Test
    public void notAVideoFailsAndLeavesNoOutput_missingPathCloses() throws Exception {
        File fake = new File(Environment.getExternalStorageDirectory(), "fake.mp4");
        java.nio.file.Files.write(fake.toPath(), "not a video".getBytes());
        Activity a = convert(new Intent().putExtra("videoPath", fake.getPath()), false);
        assertEquals("转换失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(0, saveDir.list().length);
        a = Robolectric.buildActivity(VideoToAudioActivity.class, new Intent().putExtra("videoPath", "/sd/v1.0/clip")).setup().get();
        assertNotNull(find(a.getWindow().getDecorView(), "clip")); // a name with no extension

        a = Robolectric.buildActivity(VideoToAudioActivity.class).create().get();
        assertEquals("视频地址有误！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
