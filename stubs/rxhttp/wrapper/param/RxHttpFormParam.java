// Stand-in for RxHttp's rxhttp.wrapper.param.RxHttpFormParam: a POST of application/x-www-form-urlencoded fields.
package rxhttp.wrapper.param;

import okhttp3.FormBody;

public class RxHttpFormParam extends RxHttp {
    RxHttpFormParam(String url) {
        super(url, new FormBody.Builder());
    }

    public RxHttpFormParam add(String key, Object value) {
        form.add(key, String.valueOf(value));
        return this;
    }
}
