/*
 * Runs text recognition on a base64-encoded image through two chained HTTP calls. The first is an
 * OAuth client-credentials request for an access token, and the second is a form POST of the token
 * and image to the accurate basic OCR endpoint. Both calls are bound to the given lifecycle owner
 * through RxLife, so delivery ends with the owner's lifecycle. Results travel back through nested
 * OcrCallback instances. A reply body without a word list goes to onError as raw text, and
 * otherwise the recognised lines are joined and passed to onSuccess.
 */
package com.bellenor.zhuan.wenzi.ocr;

import androidx.lifecycle.LifecycleOwner;

import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.observers.DefaultObserver;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduOcr {

    /** The recognition host; the system property aip.host points it elsewhere (a local stand-in). */
    static String host() {
        // The property is read on every request, so changing it affects only later calls.
        return System.getProperty("aip.host", "https://aip.baidubce.com");
    }

    public static void recognizeText(final LifecycleOwner owner, final String base64ImageStr, OcrCallback callback) {
        final OcrCallback finalCallback = callback;

        // Fetch an access token first, then send the image for recognition
        fetchAccessToken(owner, "", "", new OcrCallback() {
            @Override
            public void onSuccess(String accessToken) {
                // Recognition starts only after a token arrives, so a failed token request never
                // sends the image.
                requestRecognition(owner, new OcrCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if (finalCallback != null) {
                            // extractWords returns null only when the body fails to parse or lacks
                            // a valid words_result. An empty list yields an empty string and still
                            // counts as success.
                            String words = extractWords(result);
                            if (words == null) {
                                finalCallback.onError(result);
                            } else {
                                finalCallback.onSuccess(words);
                            }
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

    /**
     * Joins the words field of each words_result entry, ending each with a newline: entries ab and
     * c give ab, newline, c, newline.
     */
    private static String extractWords(String jsonStr) {
        StringBuilder allWords = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray wordResults = jsonObject.getJSONArray("words_result");
            for (int i = 0; i < wordResults.length(); i++) {
                JSONObject wordResult = wordResults.getJSONObject(i);
                // getString throws when an entry lacks words, which makes the whole result null
                // rather than partial.
                String words = wordResult.getString("words");
                allWords.append(words);
                allWords.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null; // an error body without a word list
        }
        return allWords.toString();
    }

    /**
     * Reports success with the access_token field of the JSON reply. A reply without that field,
     * or a failed request, reports a fixed error message instead, and the exception is only
     * printed.
     */
    static void fetchAccessToken(LifecycleOwner owner, String apiKey, String secretKey, final OcrCallback callback) {
        RxHttp.get(host() + "/oauth/2.0/token")
                .add("grant_type", "client_credentials")
                .add("client_id", apiKey)
                .add("client_secret", secretKey).asString().to(RxLife.to(owner))
                .subscribe(new DefaultObserver<String>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(String s) {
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

    /**
     * Posts the token and image as form fields and hands the raw reply body to the callback
     * unparsed. Errors while building or sending the request go to onError, and the exception
     * itself is only printed.
     */
    private static void requestRecognition(LifecycleOwner owner, final OcrCallback callback, String accessToken, String base64ImageStr) {
        try {
            RxHttpFormParam request = RxHttp.postForm(host() + "/rest/2.0/ocr/v1/accurate_basic");
            request.add("access_token", accessToken);
            request.add("image", base64ImageStr);

            request.asString().to(RxLife.to(owner)).subscribe(new DefaultObserver<String>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(String s) {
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
