/*
 * Fetches an access token through BaiduOcr, then reads the whole audio file and posts it as a
 * Base64 form field to the speech endpoint on BaiduOcr.host(). The JSON reply is turned into text
 * by parseResult. Token, file-read, network and parse failures each reach callback.onError. A null
 * callback silently drops every outcome. The request is tied to the owner's lifecycle through
 * RxLife.
 */
package com.bellenor.zhuan.wenzi.ocr;

import android.util.Base64;

import androidx.lifecycle.LifecycleOwner;

import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.observers.DefaultObserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import rxhttp.wrapper.param.RxHttp;

/**
 * Short speech recognition beside BaiduOcr: the same token call, then the audio file sent whole
 * (Base64) to the speech endpoint.
 */
public class BaiduSpeech {
    /**
     * Sent as cuid with every request.
     */
    private static final String CUID = "com.bellenor.zhuan.wenzi";

    public static void recognizeSpeech(final LifecycleOwner owner, final String audioPath, final OcrCallback callback) {
        // Recognition starts only after a token arrives; a token error is passed on unchanged.
        BaiduOcr.fetchAccessToken(owner, "", "", new OcrCallback() {
            @Override
            public void onSuccess(String accessToken) {
                requestRecognition(owner, accessToken, audioPath, callback);
            }

            @Override
            public void onError(String errorMessage) {
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }

    private static void requestRecognition(LifecycleOwner owner, String accessToken, String audioPath, final OcrCallback callback) {
        // The whole file is held in memory, and the Base64 copy is about a third larger again, so
        // a 3 MB file becomes about 4 MB of text.
        byte[] audio;
        try {
            audio = readFile(audioPath);
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError("audio file read error");
            }
            return;
        }
        // The format comes from the file extension, while rate 16000 and one channel are fixed
        // whatever the file holds. len is the raw byte count, not the Base64 length.
        // RxLife.to(owner) binds the subscription to the owner's lifecycle.
        ObservableLife<String> call = RxHttp.postForm(BaiduOcr.host() + "/server_api")
                .add("format", formatOf(audioPath))
                .add("rate", 16000)
                .add("channel", 1)
                .add("cuid", CUID)
                .add("token", accessToken)
                .add("speech", Base64.encodeToString(audio, Base64.NO_WRAP))
                .add("len", audio.length)
                .asString()
                .to(RxLife.to(owner));
        // onComplete has nothing to do, because the reply arrives as a single string in onNext.
        call.subscribe(new DefaultObserver<String>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(String s) {
                if (callback == null) {
                    return;
                }
                try {
                    // A server error or malformed JSON surfaces here as onError. A server-supplied
                    // err_msg is passed through, and a null exception message gets fixed text.
                    callback.onSuccess(parseResult(s));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage() == null ? "speech result error" : e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (callback != null) {
                    // Network failures report fixed text; the cause is only printed.
                    callback.onError("speech request error");
                }
            }
        });
    }

    /**
     * Reads {"err_no":0,"result":["…",…]} and joins the results with line breaks; a non-zero
     * err_no is thrown with its err_msg.
     */
    static String parseResult(String json) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        // A missing err_no defaults to -1 and counts as failure. {"err_no":5,"err_msg":"x"} throws
        // "x", and without err_msg it throws "err_no 5".
        int errNo = jsonObject.optInt("err_no", -1);
        if (errNo != 0) {
            throw new Exception(jsonObject.optString("err_msg", "err_no " + errNo));
        }
        JSONArray results = jsonObject.getJSONArray("result");
        StringBuilder text = new StringBuilder();
        // ["hello","world"] becomes "hello\nworld"; an empty array gives an empty string.
        for (int i = 0; i < results.length(); i++) {
            if (i > 0) {
                text.append("\n");
            }
            text.append(results.getString(i));
        }
        return text.toString();
    }

    /**
     * The file's extension in lower case (wav, mp3, m4a …), "wav" when it has none.
     */
    static String formatOf(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // "/a/Rec.MP3" gives "mp3"; "clip." and "clip" both give "wav"; ".ogg" gives "ogg", since
        // the dot sits at index 0.
        return dot < 0 || dot == name.length() - 1 ? "wav" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static byte[] readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of file.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
