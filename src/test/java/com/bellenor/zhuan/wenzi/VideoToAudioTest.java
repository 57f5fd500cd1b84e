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

    static double seconds(File f) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()));
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view showing text under root, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    Activity convert(Intent intent, boolean wav) throws Exception {
        Activity a = Robolectric.buildActivity(VideoToAudioActivity.class, intent).setup().get();
        if (wav) a.findViewById(R.id.rbVideoToAudioWav).performClick();
        a.findViewById(R.id.top_bar_right_image).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return a;
    }

    @Test
    public void pickVideoFromToolsTabThenConvertToMp3AndWav() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "2", "-pix_fmt", "yuv420p", "-shortest", video.getPath());

        Activity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        main.findViewById(R.id.shipin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(2, pick.getIntExtra("flag", -1));
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_media);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        grid.measure(0, 0);
        grid.layout(0, 0, 720, 1280);
        grid.getChildAt(0).performClick();
        picker.findViewById(R.id.top_bar_right_image).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(video.getPath(), open.getStringExtra("videoPath"));
        for (boolean wav : new boolean[]{false, true}) {
            ShadowToast.reset();
            assertTrue(convert(open, wav).isFinishing());
            assertEquals("转换成功~", ShadowToast.getTextOfLatestToast());
        }
        File[] out = saveDir.listFiles();
        Arrays.sort(out);
        assertEquals(2, out.length);
        assertTrue(out[0].getName().endsWith(".mp3"));
        assertTrue(out[1].getName().endsWith(".wav"));
        for (File f : out) assertEquals(2.0, seconds(f), 0.15);
        assertTrue(run("ffprobe", "-v", "error", "-show_entries", "stream=sample_rate", "-of", "csv=p=0", out[1].getPath()).equals("16000"));
    }

    @Test
    public void pickerRules() {
        Intent pick = new Intent().putExtra("flag", 2).putExtra("maxCount", 1).putExtra("type", 2);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
        picker.findViewById(R.id.top_bar_right_image).performClick();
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

        ShadowToast.reset();
        a = Robolectric.buildActivity(VideoToAudioActivity.class).setup().get();
        assertEquals("视频地址有误！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
