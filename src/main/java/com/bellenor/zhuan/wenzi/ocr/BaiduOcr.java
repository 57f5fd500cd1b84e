package com.bellenor.zhuan.wenzi.ocr;

import androidx.lifecycle.i_2;

import com.rxjava.rxlife.f_2;
import com.rxjava.rxlife.h_2;

import l.f.i.r;
import l.f.i.t;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduOcr {

    public static void recognizeText(final i_2 owner, final String base64ImageStr, OcrCallback callback) {
        final OcrCallback finalCallback = callback;

        // Fetch an access token first, then send the image for recognition
        fetchAccessToken(owner, "", "", new OcrCallback() {
            @Override
            public void onSuccess(String accessToken) {
                requestRecognition(owner, new OcrCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if (finalCallback != null) {
                            finalCallback.onSuccess(extractWords(result));
                        }
                    }

                    @Override
                    public void onError(String err) {
                        if (finalCallback != null) {
                            finalCallback.onError(err);
                        }
                    }
                }, accessToken, base64ImageStr);
            }

            @Override
            public void onError(String errorMessage) {
                if (finalCallback != null) {
                    finalCallback.onError(errorMessage);
                }
            }
        });
    }

    private static String extractWords(String jsonStr) {
        StringBuilder allWords = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray wordResults = jsonObject.getJSONArray("words_result");
            for (int i = 0; i < wordResults.length(); i++) {
                JSONObject wordResult = wordResults.getJSONObject(i);
                String words = wordResult.getString("words");
                allWords.append(words);
                allWords.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allWords.toString();
    }

    private static void fetchAccessToken(i_2 owner, String apiKey, String secretKey, final OcrCallback callback) {
        ((f_2) r.l("https://aip.baidubce.com/oauth/2.0/token")
                .t( "grant_type", "client_credentials")
                .t("client_id", apiKey)
                .t("client_secret", secretKey).e().g(h_2.c(owner)))
                .a(new h.a.a.g.a<String>() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void g(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String accessToken = jsonObject.getString("access_token");
                            if (callback != null) {
                                callback.onSuccess(accessToken);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError("accessToken is null");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError("accessToken request error");
                        }
                    }
                });
    }

    private static void requestRecognition(i_2 owner, final OcrCallback callback, String accessToken, String base64ImageStr) {
        try {
            t request = r.q("https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic");
            request.t("access_token", accessToken);
            request.t("image", base64ImageStr);

            ((f_2) request.e().g(h_2.c(owner))).a(new h.a.a.g.a<String>() {
                @Override
                public void a() {

                }

                @Override
                public void g(String s) {
                    if (callback != null) {
                        callback.onSuccess(s);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                    if (callback != null) {
                        callback.onError("");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError("");
            }
        }
    }
}
