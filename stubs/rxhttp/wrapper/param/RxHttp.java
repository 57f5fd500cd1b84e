// Stands in for RxHttp (com.github.liujingxing.rxhttp, not served): GET / form POST over OkHttp as an
// RxJava 3 Observable of the response body.
package rxhttp.wrapper.param;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RxHttp {
    private static OkHttpClient client;
    private final String url;
    private final boolean form;
    private final List<String[]> params = new ArrayList<>();

    RxHttp(String url, boolean form) {
        this.url = url;
        this.form = form;
    }

    public static RxHttp get(String url) {
        return new RxHttp(url, false);
    }

    public static RxHttpFormParam postForm(String url) {
        return new RxHttpFormParam(url);
    }

    public RxHttp add(String key, Object value) {
        params.add(new String[]{key, value == null ? "" : String.valueOf(value)});
        return this;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
        return client;
    }

    /** Performs the call on the IO scheduler; emits the body for a 2xx answer, else an IOException. */
    public Observable<String> asString() {
        return Observable.<String>create(emitter -> {
            Request.Builder request = new Request.Builder();
            if (form) {
                FormBody.Builder body = new FormBody.Builder();
                for (String[] p : params) body.add(p[0], p[1]);
                request.url(url).post(body.build());
            } else {
                HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
                for (String[] p : params) u.addQueryParameter(p[0], p[1]);
                request.url(u.build());
            }
            Call call = client().newCall(request.build());
            emitter.setCancellable(call::cancel); // disposing cancels the call
            try (Response response = call.execute()) {
                // A non-2xx answer gives a plain IOException here, where RxHttp throws its own
                // HttpStatusCodeException carrying the status code.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
                emitter.onNext(response.body().string());
                emitter.onComplete();
            } catch (IOException e) {
                emitter.tryOnError(e); // dropped quietly once disposed
            }
        }).subscribeOn(Schedulers.io());
    }
}
