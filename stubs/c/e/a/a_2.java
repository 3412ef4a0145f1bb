package c.e.a;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Stand-in for the outside OkHttp interceptor that ApiClient adds, which no registry serves: it
 * passes each request on unchanged.
 */
public class a_2 implements Interceptor {
    public a_2(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
