package com.bellenor.zhuan.wenzi;

import static com.bellenor.zhuan.wenzi.LocalAudioToTextTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.os.Environment;
import android.view.*;

import com.bellenor.zhuan.wenzi.activity.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToTextTest {
    HttpServer server;
    File image;

    @Before
    public void setUp() throws Exception {
        server = serve();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Bitmap words = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        words.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(100);
        new Canvas(words).drawText("HELLO PHOTO", 40, 190, paint);
        image = new File(Environment.getExternalStorageDirectory(), "words.png");
        try (OutputStream out = new FileOutputStream(image)) {
            words.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        aip.RecognitionServer.stop(server);
        System.clearProperty("camera.image");
    }

    @Test
    public void albumPictureShowsItsWords() throws Exception {
        Activity photo = screen(RecognitionPhotographActivity.class, fromTools(R.id.pazhao)).setup().get();
        photo.findViewById(R.id.qtv_album).performClick();
        IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        Activity picker = open(buildActivity(MediaPickerActivity.class, pick.intent));
        row(picker.findViewById(R.id.recycler_media), 0).performClick();
        picker.findViewById(R.id.top_bar_right_image).performClick();
        shadowOf(photo).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("HELLO PHOTO|", texts(open(distinguish(photo)).findViewById(R.id.tv_distinguish_result)));
    }

    @Test
    public void shutterSavesJpegAndOpensItsRecognition() throws Exception {
        System.setProperty("camera.image", image.getPath());
        Activity photo = buildActivity(RecognitionPhotographActivity.class).setup().get();
        ViewGroup camera = photo.findViewById(R.id.fl_camera);
        Intent settings = shadowOf(photo).getNextStartedActivity(); // no all-files access yet
        idle();
        assertEquals(0, camera.getChildCount());
        View flash = photo.findViewById(R.id.qib_flash), shutter = photo.findViewById(R.id.qib_photograph);
        shutter.performClick(); // no camera yet, so no capture to wait for
        assertTrue(shutter.isClickable());
        ShadowEnvironment.addExternalDir("files");
        shadowOf(photo).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, camera.getChildCount());
        flash.performClick();
        assertTrue(flash.isSelected());
        photo.findViewById(R.id.qib_switch).performClick();
        assertFalse(flash.isSelected());
        shutter.performClick();
        assertFalse(shutter.isClickable());
        await(() -> shadowOf(photo).peekNextStartedActivity() != null);
        byte[] jpeg = Files.readAllBytes(new File(distinguish(photo).getIntent().getStringExtra("PicturePath")).toPath());
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertTrue(shutter.isClickable());
    }

    @Test
    public void refusedTokenCallShowsTipAndNoText() throws Exception {
        System.setProperty("aip.host", "http://127.0.0.1:1");
        Intent intent = new Intent().putExtra("PicturePath", image.getPath());
        assertEquals("|", texts(open(buildActivity(DistinguishActivity.class, intent)).findViewById(R.id.tv_distinguish_result)));
        assertTrue(dialog().contains("识别失败！"));
    }

    static ActivityController<DistinguishActivity> distinguish(Activity from) {
        return screen(DistinguishActivity.class, shadowOf(from).getNextStartedActivity());
    }
}
