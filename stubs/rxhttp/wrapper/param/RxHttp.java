// Stand-in for RxHttp's rxhttp.wrapper.param.RxHttp: real HTTP through OkHttp, JSON parsed by Gson, on Schedulers.io().
package rxhttp.wrapper.param;

import com.google.gson.Gson;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.IOException;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RxHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    private static String baseUrl = "";

    private final String url;
    final FormBody.Builder form;

    RxHttp(String url, FormBody.Builder form) {
        this.url = url.startsWith("http") ? url : baseUrl + url;
        this.form = form;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static RxHttpFormParam postForm(String url) {
        return new RxHttpFormParam(url);
    }

    public static RxHttp get(String url) {
        return new RxHttp(url, null);
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.fromCallable(() -> {
            Request.Builder request = new Request.Builder().url(url);
            if (form != null) request.post(form.build());
            try (Response response = CLIENT.newCall(request.build()).execute()) {
                // A non-2xx reply fails with a plain IOException, where RxHttp raises its
                // HttpStatusCodeException.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
                return GSON.fromJson(response.body().string(), type);
            }
        }).subscribeOn(Schedulers.io());
    }
}
