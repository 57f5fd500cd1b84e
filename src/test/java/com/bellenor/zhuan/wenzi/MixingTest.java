/*
 * Runs the mixing flow on real audio made by sox and checked by ffmpeg. A voice file is picked,
 * played and selected in the picker, then a time range and a background track are chosen in the
 * mixer and the mix is saved. The shared open, texts, until, toast, dialogSays and released
 * helpers come from SoundRecordTest. The local list, cell, tap and icon helpers address rows by
 * adapter position and identify images by their resource id. A second test covers the picker's
 * caller mode, where the checked audio comes back as an activity result.
 */
package com.bellenor.zhuan.wenzi;

import static com.bellenor.zhuan.wenzi.R.id.*;
import static com.bellenor.zhuan.wenzi.SoundRecordTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.zhuan.wenzi.activity.*;
import com.bellenor.zhuan.wenzi.adapter.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;

/** Picking an audio file and mixing it with the background track. */
@RunWith(RobolectricTestRunner.class)
public class MixingTest {
    /**
     * Read when the instance is made, so the files written below land in the storage the screens
     * scan.
     */
    private final String sd = Environment.getExternalStorageDirectory().getPath();

    @Before
    public void host() {
        ShadowEnvironment.addExternalDir("sd");
        // The shadow player reports 3000 ms for any source, which matches the 3 s voice file, so
        // the mixer's end label reads 00:00:03.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void mixesPickedAudioWithBackgroundTrack() throws Exception {
        run("sox", "-n", "-r", "22050", sd + "/voice.wav", "synth", "2", "sine", "440", "pad", "1"); // 1 s silent, 2 s tone
        Activity main = open(LauncherActivity.class, null);
        main.findViewById(tab_mix).performClick();
        Activity picker = open(PickerAudioActivity.class, shadowOf(main).getNextStartedActivity());
        // Waits until the single row is bound.
        RecyclerView list = list(picker, recycler_audio, 1);
        // The first tap on the play icon starts playback and shows pause, and the second tap stops
        // it again.
        tap(list, 0, iv_item1);
        assertEquals(R.mipmap.ic_picker_audio_pause, icon(list, 0, iv_item1));
        tap(list, 0, iv_item1);
        assertEquals(R.mipmap.ic_picker_audio_play, icon(list, 0, iv_item1));
        // Checks the row before confirming with the top-bar button.
        tap(list, 0, iv_item2);
        picker.findViewById(top_bar_right_image).performClick();

        var mixing = Robolectric.buildActivity(MixingActivity.class, shadowOf(picker).getNextStartedActivity()).setup();
        Activity mix = mixing.get();
        RecyclerView tracks = list(mix, recycler_audio_bg, 1);
        assertEquals("00:00:03\n", texts(mix.findViewById(tv_end_time)));
        View left = mix.findViewById(iv_cutter_left); // dragged half way: 00:00:01 to 00:00:03
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 0, 0, 0));
        // Action 0 is ACTION_DOWN and 2 is ACTION_MOVE; moving to half the right handle's x drags
        // the left handle to half of the 3 s span.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, 2, mix.findViewById(iv_cutter_right).getX() / 2, 0, 0));
        assertEquals("00:00:01\n", texts(mix.findViewById(tv_start_time)));
        ((MusicAdapter) tracks.getAdapter()).addData("other.mp3"); // a row to move the check to
        list(mix, recycler_audio_bg, 2);
        // Checking row 1 after row 0 moves the check, so row 0 shows unchecked.
        tap(tracks, 0, iv_item2);
        tap(tracks, 1, iv_item2);
        assertEquals(R.mipmap.ic_music_used_not, icon(tracks, 0, iv_item2));
        tap(tracks, 1, iv_item2); // unchecked
        View sure = mix.findViewById(top_bar_right_image);
        sure.performClick();
        // With no track checked, confirming shows a dialog instead of mixing.
        assertTrue(dialogSays("未使用背景音乐"));

        tap(tracks, 0, iv_item2);
        File copy = new File(App.getContext().getMusicDir(), "bgm_sine.mp3");
        assertTrue(copy.createNewFile()); // an empty copy is reused, so ffmpeg fails
        sure.performClick();
        // The failure shows up later as a toast, so until polls for it.
        until(() -> "保存失败！".equals(toast()));
        // Deleting the empty copy lets the next attempt make a fresh one.
        assertTrue(copy.delete());
        sure.performClick();
        until(mix::isFinishing);
        assertEquals("音频已保存~", toast());
        // Only files named audio_mix_ plus digits and .mp3 count, and the first match is analysed.
        File[] out = new File(App.getContext().getSaveDir()).listFiles((d, n) -> n.matches("audio_mix_\\d+\\.mp3"));
        // Reads only the first 0.9 s; a duration of 2.0 s follows from the range 1 s to 3 s, and
        // volumedetect reports the mean loudness checked below.
        String info = run("ffmpeg", "-t", "0.9", "-i", out[0].getPath(), "-af", "volumedetect", "-f", "null", "-");
        assertTrue(info, info.contains("Duration: 00:00:02.0") && info.contains("stereo"));
        // a mix cut from the selection starts with the voice's tone
        assertTrue(info, Double.parseDouble(info.replaceAll("(?s).*mean_volume: (\\S+) dB.*", "$1")) > -20);
        mix.findViewById(ivPlay).performClick(); // playing while the screen goes away
        mixing.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(released(mix));
    }

    @Test
    public void callerModeReturnsCheckedAudioButNotOwnFiles() throws Exception {
        // Two files go on storage and one goes in the app's own save dir; only the two outside
        // that dir may be listed.
        for (String f : new String[]{sd + "/a.wav", sd + "/b.wav", App.getContext().getSaveDir() + "/own.wav"})
            new File(f).createNewFile();
        // flag 3 puts the picker in caller mode, where confirming returns a result.
        var c = Robolectric.buildActivity(PickerAudioActivity.class, new Intent().putExtra("flag", 3)).setup();
        Activity picker = c.get();
        RecyclerView list = list(picker, recycler_audio, 2);
        AudioPickerAdapter adapter = (AudioPickerAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        tap(list, 0, iv_item2);
        tap(list, 1, iv_item2);
        // Only one row stays checked, so tapping row 1 clears row 0: check_f is the unchecked icon
        // and check the checked one.
        assertEquals(R.mipmap.ic_picker_audio_check_f, icon(list, 0, iv_item2));
        assertEquals(R.mipmap.ic_picker_audio_check, icon(list, 1, iv_item2));
        tap(list, 1, iv_item2); // unchecked
        View sure = picker.findViewById(top_bar_right_image);
        sure.performClick();
        // With nothing checked, confirming only toasts, and the picker stays open.
        assertEquals("请选择音频！", toast());
        assertFalse(picker.isFinishing());

        tap(list, 1, iv_item2);
        sure.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the checked row's model under "model".
        assertEquals(adapter.getItem(1), shadowOf(picker).getResultIntent().getParcelableExtra("model"));
        assertTrue(picker.isFinishing());
        c.pause().stop().destroy();
        assertTrue(released(picker));
    }

    /**
     * Polls until the row at position rows - 1 is bound, meaning at least that many rows are laid
     * out.
     */
    private static RecyclerView list(Activity a, int id, int rows) throws Exception {
        RecyclerView list = a.findViewById(id);
        until(() -> list.findViewHolderForAdapterPosition(rows - 1) != null);
        return list;
    }

    private static View cell(RecyclerView list, int row, int id) {
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    private static void tap(RecyclerView list, int row, int id) {
        cell(list, row, id).performClick();
        // 100 ms of looper time lets work posted by the click, including delayed posts, run before
        // the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int icon(RecyclerView list, int row, int id) {
        // Identifies the shown icon by the resource id Robolectric recorded when the drawable was
        // created.
        return shadowOf(((ImageView) cell(list, row, id)).getDrawable()).getCreatedFromResId();
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged into the output, so ffmpeg's analysis, which it prints to stderr, is
        // returned, and a failure message includes it.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
