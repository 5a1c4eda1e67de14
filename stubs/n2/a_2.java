// Stand-in for the unidentified network interceptor the decompiled code names n2.a_2 (handed to the
// OkHttp builder in ApiClient): passes each request on unchanged.
package n2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class a_2 implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
