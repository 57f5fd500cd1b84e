/*
 * Tests the local audio list and its speech-to-text screen against a recognition server started on
 * a free port, whose address reaches the app through the aip.host property. Audio is made by shell
 * tools, dated a minute apart, and its length registered with the metadata shadow because
 * Robolectric reads no real media. Screens are reached as a user would reach them: the launcher,
 * an entry in the tools tab, then the intent each click records. open and await keep idling the
 * main looper so that background loading and recognition can finish.
 */
package com.bellenor.zhuan.wenzi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellenor.zhuan.wenzi.activity.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocalAudioToTextTest {
    /**
     * The length in seconds is appended by the test, and media appends the output path after it.
     */
    static final String SILENCE = "ffmpeg -v error -f lavfi -i anullsrc=r=16000:cl=mono -t ";
    HttpServer server;
    /**
     * Counts the files made so far; each new file is dated one minute earlier, so in the list,
     * which is newest first, files appear in the order they were made.
     */
    int age;

    @Before
    public void setUp() throws Exception {
        server = serve();
        // Every player data source reports 1000 ms, so playback needs no real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Stops the server so its port is freed after each test.
        aip.RecognitionServer.stop(server);
    }

    @Test
    public void listsAudioAndTurnsSpeechIntoText() throws Exception {
        // espeak-ng's -w option takes the output path that media appends.
        media("hello.wav", "espeak-ng -v en-us+m3 -s 120 'hello world' -w");
        media("quiet.wav", SILENCE + 2);
        RecyclerView list = open(local()).findViewById(R.id.recycler_audio);
        // hello.wav was made first, so it is the newest file and takes row 0.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)).startsWith("hello.wav|"));
        // The row's texts are joined by '|': the name, then the time with the duration as mm:ss
        // and the size in KB, then the action label.
        assertTrue(texts(row(list, 1)).matches("quiet.wav\\|.+ 时长：00:02  [\\d.]+KB\\|转文字\\|"));
        // The recogniser's words (pocketsphinx may hear them a little differently on another machine).
        assertTrue(texts(toText(list, 0).findViewById(R.id.tv_to_text_result)).matches("[a-z' ]*[a-z][a-z' ]*\\|"));
    }

    @Test
    public void refusesLongAudioAndTipsWhenNothingIsHeard() throws Exception {
        // 181 s is just over the three-minute limit named in the refusal message.
        media("long.mp3", SILENCE + 181);
        media("quiet.wav", SILENCE + 2);
        RecyclerView list = open(local()).findViewById(R.id.recycler_audio);
        row(list, 0).findViewById(R.id.tv_item3).performClick();
        assertTrue(dialog().contains("非常抱歉，暂时只支持3分钟以内的音频转文字！"));
        // After a refusal, no text screen may be started.
        assertNull(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        // Silence yields an empty result, so only the '|' separator remains, together with a
        // failure dialog.
        assertEquals("|", texts(toText(list, 1).findViewById(R.id.tv_to_text_result)));
        assertTrue(dialog().contains("识别失败！"));
    }

    @Test
    public void deniedAccessTipsAndEmptyStorageShowsEmpty() throws Exception {
        var c = Robolectric.buildActivity(LocalAudioActivity.class).setup();
        // Without all-files access, the screen first asks for it with request code 1025.
        assertEquals(1025, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
        c.pause().resume(); // back from the settings screen without all-files access
        assertEquals("无法访问本地存储！", ShadowToast.getTextOfLatestToast());
        // No media was made, so the list stays empty and the empty layout shows.
        assertEquals(View.VISIBLE, open(local()).findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void tappingRowsPlaysAndHighlightsOnlyTheCurrentOne() throws Exception {
        media("a.wav", SILENCE + 1);
        media("b.wav", SILENCE + 1);
        var c = local();
        RecyclerView list = open(c).findViewById(R.id.recycler_audio);
        List<Integer> changed = new ArrayList<>();
        // notifyItemChanged reaches this payload variant with a null payload, so each refreshed
        // row's position is recorded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                changed.add(start);
            }
        });
        for (int i : new int[]{0, 1, 1, 0}) row(list, i).performClick(); // play a, switch to b, stop b, play a
        c.pause(); // leaving stops it
        // Tapping a turns a on (0). Switching to b turns a off and b on (0, 1). Tapping b again
        // stops it (1). Tapping a plays it (0), and pausing the screen turns a off (0).
        assertEquals(List.of(0, 0, 1, 1, 0, 0), changed);
        // No toast means that playback reported no error.
        assertNull(ShadowToast.getTextOfLatestToast());
        c.stop().destroy();
        assertTrue(SoundRecordTest.released(c.get()));
    }

    /** Makes audio on external storage by a shell command ending in its path, older than the last; registers its length as a device would. */
    void media(String name, String command) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // sh -c receives the path as $0, so no quoting is needed inside the command; ffprobe then
        // prints the file's real length in seconds.
        Process p = new ProcessBuilder("sh", "-c", command + " \"$0\" && ffprobe -v error -show_entries format=duration -of csv=p=0 \"$0\"", f.getPath()).start();
        String seconds = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        // A fixed base time minus one minute per earlier file keeps the dates in a stable order
        // across runs.
        f.setLastModified(1_700_000_000_000L - 60_000L * age++);
        // Robolectric's retriever reads no real files, so the probed length is registered in
        // milliseconds, for example 2.000000 s as "2000".
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_DURATION, "" + Math.round(Double.parseDouble(seconds) * 1000));
    }

    static HttpServer serve() throws Exception {
        // Port 0 asks for any free port, and the port actually bound is read back from the server.
        HttpServer server = aip.RecognitionServer.start(0);
        System.setProperty("aip.host", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Taps an entry of the tools tab (with all-files access); returns the intent it starts. */
    static Intent fromTools(int id) {
        ShadowEnvironment.addExternalDir("files");
        Activity main = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        main.findViewById(id).performClick();
        // Lets the click's posted work run so that the intent is recorded.
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static ActivityController<LocalAudioActivity> local() {
        return screen(LocalAudioActivity.class, fromTools(R.id.yunyin));
    }

    /** Builds the screen the intent starts, which must be cls. */
    static <T extends Activity> ActivityController<T> screen(Class<T> cls, Intent intent) {
        // Checks that the intent targets cls before building the screen, so wrong navigation fails
        // here rather than later.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent);
    }

    /** Starts the screen and waits until its loading dialog is gone (it may be already). */
    static <T extends Activity> T open(ActivityController<T> c) throws Exception {
        // Counts the dialogs already shown, so the entry at that index is the first dialog shown
        // during setup; if setup shows none, get throws.
        int shown = ShadowDialog.getShownDialogs().size();
        c.setup();
        var loading = ShadowDialog.getShownDialogs().get(shown);
        await(() -> !loading.isShowing());
        return c.get();
    }

    Activity toText(RecyclerView list, int i) throws Exception {
        row(list, i).findViewById(R.id.tv_item3).performClick();
        // The click records an intent on the list's own activity, and open builds the text screen
        // from it and waits for its loading to end.
        return open(screen(ToTextActivity.class, shadowOf((Activity) list.getContext()).getNextStartedActivity()));
    }

    static View row(RecyclerView list, int i) {
        idle();
        // Idling first lets the list bind its rows; a row that is not laid out gives a
        // NullPointerException here.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Idles the main looper until done, for at most 90 s. */
    static void await(BooleanSupplier done) throws Exception {
        // Sleeps 50 ms between checks so work on other threads can progress, and fails once 90 s
        // of wall time have passed.
        for (long end = System.currentTimeMillis() + 90_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialog() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts of a view tree, each followed by '|'. */
    static String texts(View v) {
        // Depth-first, with a parent's text before its children's, so a row with name and size
        // labels gives "name|size|".
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
