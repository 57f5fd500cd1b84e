package com.bellenor.zhuan.wenzi;

import static com.bellenor.zhuan.wenzi.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.zhuan.wenzi.activity.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Recording a WAV take from the main screen's 录音 entry; a confirmed take opens the local audio list. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecordTest {
    private static final String MIC = "android.permission.RECORD_AUDIO";

    @Before
    public void host() {
        ShadowEnvironment.addExternalDir("sd"); // all-files access granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
    }

    @Test
    public void recordsRetakesAndConfirms() throws Exception {
        var launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity main = launcher.get();
        main.findViewById(tab_record).performClick();
        Activity a = open(SoundRecordActivity.class, shadowOf(main).getNextStartedActivity());
        View button = a.findViewById(bt_sound_record_start);
        TextView label = a.findViewById(tv_sound_record), timer = a.findViewById(tv_sound_record_duration);
        File dir = new File(App.getContext().getRecordDir());

        button.performClick();
        until(() -> "停止录音".contentEquals(label.getText()));
        button.performClick();
        until(() -> "重新录音".contentEquals(label.getText()));
        assertEquals("录音已保存！", toast());
        File first = dir.listFiles()[0];
        button.performClick(); // a new take throws the first away
        assertFalse(first.exists());
        until(() -> "00:00:01".contentEquals(timer.getText()));
        a.findViewById(top_bar_right_image).performClick(); // the saved take is gone, this one runs
        assertTrue(dialogSays("录音未开始或结束！") && !a.isFinishing());
        button.performClick();
        until(() -> "重新录音".contentEquals(label.getText()));

        a.findViewById(top_bar_right_image).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        File take = dir.listFiles()[0];
        assertTrue(take.getName().matches("record_\\d+\\.wav"));
        byte[] b = Files.readAllBytes(take.toPath());
        ByteBuffer wav = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF WAVEfmt  data", new String(b, 0, 4) + " " + new String(b, 8, 8) + " " + new String(b, 36, 4));
        assertEquals(b.length - 8, wav.getInt(4));
        assertEquals(b.length - 44, wav.getInt(40));
        assertTrue(wav.getInt(24) == 22050 && b.length > 22050);
        // The confirm's MessageEvent made the main screen open the local audio list, the take first.
        Intent local = shadowOf(main).getNextStartedActivity();
        RecyclerView list = LocalAudioToTextTest.open(LocalAudioToTextTest.screen(LocalAudioActivity.class, local)).findViewById(recycler_audio);
        assertTrue(LocalAudioToTextTest.texts(LocalAudioToTextTest.row(list, 0)).startsWith(take.getName() + "|"));
        launcher.destroy();
    }

    @Test
    public void deniedMicrophoneBlocksRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MIC);
        Activity a = open(SoundRecordActivity.class, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals("获取权限失败，录音无法使用！", toast());
        a.findViewById(bt_sound_record_start).performClick();
        assertTrue(dialogSays("您未授予相关权限"));
    }

    @Test
    public void confirmWithoutSavedTakeShowsWhy() throws Exception {
        Activity a = open(SoundRecordActivity.class, null);
        View sure = a.findViewById(top_bar_right_image);
        sure.performClick();
        assertTrue(dialogSays("录音未开始或结束！"));

        File dir = new File(App.getContext().getRecordDir()); // a file: no take can be written
        assertTrue(dir.delete() && dir.createNewFile());
        a.findViewById(bt_sound_record_start).performClick();
        TextView label = a.findViewById(tv_sound_record);
        until(() -> "重新录音".contentEquals(label.getText()));
        assertEquals("录音保存失败！", toast());
        sure.performClick();
        assertTrue(dialogSays("无法进行确认操作"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void leavingWhileRecordingStopsTheTake() throws Exception {
        var c = Robolectric.buildActivity(SoundRecordActivity.class).setup();
        TextView label = c.get().findViewById(tv_sound_record);
        c.get().findViewById(bt_sound_record_start).performClick();
        until(() -> "停止录音".contentEquals(label.getText()));
        c.pause().stop().destroy();
        until(() -> "录音已保存！".equals(toast()));
    }

    /** True when the screen has released every MediaPlayer it holds. */
    static boolean released(Activity a) throws Exception {
        for (java.lang.reflect.Field f : a.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(a) instanceof android.media.MediaPlayer && shadowOf((android.media.MediaPlayer) f.get(a)).getState() != ShadowMediaPlayer.State.END) return false;
        }
        return true;
    }

    /** Idles the main looper in step with real time until done; 30 s at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(25)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean dialogSays(String text) {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
